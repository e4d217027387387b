/*
 * Exercises the visitor entry form from input to the check-in the server records: field rules and
 * their order, the pass code that reveals Submit, temperature colouring, the question dialog
 * placed before check-in, terms shown after the form, reuse of an access card, search of a past
 * visit, barcode scan and reset. Each test takes a fresh server from Kiosk.device() and syncs its
 * own location. Settings cached before openWalkIn change which fields the form builds. Replies
 * from the server arrive in the background, so results are awaited through the alert message. The
 * last test drives QuestionAdapter directly, without a form.
 */
package com.cynevan.selfregistrationvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import vms.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class EntryFormTest {

    private VmsServer server;

    @Before
    public void setUp() throws Exception {
        server = Kiosk.device();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the form as a walk-in, setting isAppointment to false explicitly.
     */
    private static Activity_Visitor_Entry_Form openWalkIn() {
        Intent intent = new Intent(Kiosk.app(), Activity_Visitor_Entry_Form.class).putExtra("isAppointment", false);
        return Robolectric.buildActivity(Activity_Visitor_Entry_Form.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills the text fields a walk-in needs, company included, and leaves the spinners and
     * temperature at their defaults.
     */
    private static void fill(Activity form, String name, String nric, String mobile, String pass) {
        type(form, R.id.visitor_entry_txt_name, name);
        type(form, R.id.visitor_entry_txt_nric, nric);
        type(form, R.id.visitor_entry_txt_mobile, mobile);
        type(form, R.id.visitor_entry_txt_pass, pass);
        type(form, R.id.visitor_entry_txt_company, "Acme");
    }

    private static void submit(Activity form) {
        form.findViewById(R.id.visitor_entry_submit_button).performClick();
    }

    /**
     * Waits until the latest alert shows exactly this message, because check-in and search replies
     * arrive in the background.
     */
    private static void awaitAlert(String message) {
        Kiosk.idleUntil(() -> Kiosk.alertMessage().equals(message));
    }

    @Test
    public void walkInWithQuestionsChecksInTheVisit() {
        Kiosk.sync("ACME01");
        Activity_Visitor_Entry_Form form = openWalkIn();
        // With questions for this location, the submit button reads Next and opens the question
        // dialog instead of checking in.
        assertEquals("Next", text(form, R.id.visitor_entry_submit_button));
        assertEquals(2, ((Spinner) form.findViewById(R.id.visitor_entry_ddl_destination)).getCount());
        // A non-ASCII name checks that the name reaches the server unchanged.
        fill(form, "Zo\u00eb Tan", "S7654321A", "98765432", "P001");
        type(form, R.id.visitor_entry_txt_temperature, "36.5");
        submit(form);

        Dialog questions = ShadowDialog.getLatestDialog();
        assertEquals("Question 1 of 2", ((TextView) questions.findViewById(R.id.question_pager_title)).getText().toString());
        assertEquals("Have you had a fever in the last 14 days?",
                ((TextView) questions.findViewById(R.id.question_content)).getText().toString());
        // Answering Yes on the first question moves straight to the second, whose button reads
        // Check In.
        questions.findViewById(R.id.question_yes).performClick();
        assertEquals("Question 2 of 2", ((TextView) questions.findViewById(R.id.question_pager_title)).getText().toString());
        assertEquals("Which of these do you have now?",
                ((TextView) questions.findViewById(R.id.question_content)).getText().toString());
        Button next = questions.findViewById(R.id.question_next_button);
        assertEquals("Check In", next.getText().toString());
        LinearLayout options = questions.findViewById(R.id.question_checkbox_list);
        assertEquals("Cough", ((CheckBox) options.getChildAt(0)).getText().toString());
        ((CheckBox) options.getChildAt(0)).setChecked(true);
        ((EditText) options.getChildAt(options.getChildCount() - 1)).setText("Headache");
        next.performClick();

        awaitAlert("Check in success.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Kiosk.idleUntil(form::isFinishing);

        Map<String, String> visit = server.visits().get(0);
        assertEquals("Zo\u00eb Tan", visit.get("name"));
        // The server receives only the last four NRIC characters; the typed pass code is stored as
        // accessCard, while passId holds a different value.
        assertEquals("321A", visit.get("nric"));
        assertEquals("P001", visit.get("accessCard"));
        assertEquals("11", visit.get("passId"));
        assertEquals("Visitor", visit.get("type"));
        assertEquals("Lobby", visit.get("dest"));
        assertEquals("Meeting", visit.get("purpose"));
        assertEquals("36.5", visit.get("temperature"));
        // Answers are joined by | and each has three ~-separated parts ending in the answer;
        // ticked options and free text are joined by ;; and the free text is wrapped in (+ and +).
        assertEquals("1~1~Yes|1~2~Cough;;(+Headache+)", visit.get("answers"));
    }

    @Test
    public void validationOrderPassRuleAndTemperatureRange() {
        Kiosk.sync("ACME01");
        Activity_Visitor_Entry_Form form = openWalkIn();
        View submitButton = form.findViewById(R.id.visitor_entry_submit_button);
        // Submit stays hidden for P003 and shows for lowercase p001, so a listed pass code is
        // accepted whatever its case.
        assertEquals(View.INVISIBLE, submitButton.getVisibility());
        type(form, R.id.visitor_entry_txt_pass, "P003");
        assertEquals(View.INVISIBLE, submitButton.getVisibility());
        type(form, R.id.visitor_entry_txt_pass, "p001");
        assertEquals(View.VISIBLE, submitButton.getVisibility());

        // Each submit alerts only the first failing rule, in the order name, NRIC, mobile, so
        // fixing one field reveals the next message.
        submit(form);
        assertEquals("Please enter a visitor name of at least 3 characters", Kiosk.alertMessage());
        type(form, R.id.visitor_entry_txt_name, "Jo Tan");
        type(form, R.id.visitor_entry_txt_nric, "12");
        submit(form);
        assertEquals("Please enter last 4 characters of NRIC / passport number", Kiosk.alertMessage());
        type(form, R.id.visitor_entry_txt_nric, "123A");
        type(form, R.id.visitor_entry_txt_mobile, "9123");
        submit(form);
        assertEquals("Please enter a mobile number of at least 8 characters", Kiosk.alertMessage());

        EditText temperature = form.findViewById(R.id.visitor_entry_txt_temperature);
        temperature.setText("36.9");
        // The text colour follows the value as it is typed: 36.9 gives green, 37.5 yellow and 38.1
        // red, while 60 is out of range and cleared.
        assertEquals(Color.GREEN, temperature.getCurrentTextColor());
        temperature.setText("37.5");
        assertEquals(Color.YELLOW, temperature.getCurrentTextColor());
        temperature.setText("38.1");
        assertEquals(Color.RED, temperature.getCurrentTextColor());
        temperature.setText("60");
        assertEquals("", temperature.getText().toString());
        // An edit is checked as the text reads after it: a selection is replaced, not appended to.
        temperature.setText("37");
        temperature.getText().replace(0, 2, "36");
        assertEquals("36", temperature.getText().toString());
        // The shown field is checked: 18 or below is refused.
        type(form, R.id.visitor_entry_txt_mobile, "91234567");
        temperature.setText("18");
        // 18 survives typing but is refused at submit as an invalid temperature.
        submit(form);
        assertEquals("Please enter a valid temperature value", Kiosk.alertMessage());

        // Typed lists are checked before the name; without a pass field Submit shows at once.
        Database.insertToCache(Kiosk.app(), "DESTINATION_FIELD_LIST", "No");
        Database.insertToCache(Kiosk.app(), "PASS_ID_MANDATORY", "No");
        form = openWalkIn();
        assertEquals(View.VISIBLE, form.findViewById(R.id.visitor_entry_submit_button).getVisibility());
        // With the destination list turned off, a typed destination field is shown, and "HR" falls
        // below its three-character minimum.
        assertEquals(View.VISIBLE, form.findViewById(R.id.visitor_entry_txt_destination).getVisibility());
        type(form, R.id.visitor_entry_txt_destination, "HR");
        submit(form);
        assertEquals("Please enter a destination of at least 3 characters", Kiosk.alertMessage());
    }

    @Test
    public void questionDialogNeedsYesNoAnswersAndBackOnTheFirstCloses() {
        Kiosk.sync("ACME01");
        Activity_Visitor_Entry_Form form = openWalkIn();
        fill(form, "Jane Doe", "321A", "98765432", "P002");
        submit(form);
        Dialog questions = ShadowDialog.getLatestDialog();
        questions.findViewById(R.id.question_back_button).performClick();
        // Back on the first question closes the dialog, and the next submit opens a new one.
        assertFalse(questions.isShowing());

        submit(form);
        questions = ShadowDialog.getLatestDialog();
        // Next moves on to page two even without an answer, and the dots row then holds two
        // children.
        questions.findViewById(R.id.question_next_button).performClick();
        assertEquals(3, ((LinearLayout) questions.findViewById(R.id.layoutDots)).getChildCount() + 1);
        questions.findViewById(R.id.question_next_button).performClick();
        // Check In on the last page with a question unanswered shows an alert and sends nothing to
        // the server.
        assertEquals("Please answer all questions!", Kiosk.alertMessage());
        assertTrue(server.visits().isEmpty());

        questions.findViewById(R.id.question_back_button).performClick();
        // Back from the last page restores the Next label.
        assertEquals("Next", ((Button) questions.findViewById(R.id.question_next_button)).getText().toString());
        questions.findViewById(R.id.question_no).performClick();
        assertTrue(((RadioButton) questions.findViewById(R.id.question_no)).isChecked());
    }

    @Test
    public void termsAfterThenCheckInAndAUsedAccessCard() {
        Kiosk.sync("ARMOUR68");
        Database.insertToCache(Kiosk.app(), "T&C After", "Yes");
        Activity_Visitor_Entry_Form form = openWalkIn();
        // For ARMOUR68 the form shows a host department spinner holding Security and Admin, and
        // titles the destination spinner Host Name.
        assertEquals(View.VISIBLE, form.findViewById(R.id.visitor_entry_hostdept).getVisibility());
        assertEquals("Host Name", text(form, R.id.visitor_entry_ddl_destination_title));
        assertEquals(Arrays.asList("Security", "Admin"), items(form.findViewById(R.id.visitor_entry_ddl_hostdept)));
        fill(form, "Ken Ho", "888B", "81234567", "A001");
        submit(form);
        // With "T&C After" set, the first submit swaps the form for the terms web view and
        // relabels the button I Agree; onCancel brings the form back with the label Check In.
        assertEquals(View.VISIBLE, form.findViewById(R.id.tc_webView).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.visitor_entry_form_sv).getVisibility());
        assertEquals("I Agree", text(form, R.id.visitor_entry_submit_button));
        form.onCancel(null);
        assertEquals(View.VISIBLE, form.findViewById(R.id.visitor_entry_form_sv).getVisibility());
        assertEquals("Check In", text(form, R.id.visitor_entry_submit_button));
        // Two submits are needed to reach check-in from here, and the first listed department,
        // Security, is sent as hostDept.
        submit(form);
        submit(form);
        awaitAlert("Check in success.");
        assertEquals("Security", server.visits().get(0).get("hostDept"));

        Database.insertToCache(Kiosk.app(), "T&C After", "No");
        form = openWalkIn();
        fill(form, "Lim Wei", "999C", "82345678", "A001");
        submit(form);
        // Access card A001 is still held by the open visit, so a second visitor using it is
        // refused and no visit is added.
        awaitAlert("This access card has been used by another visitor! please use another access card.");
        assertEquals(1, server.visits().size());

        // Removing the active network makes submit fail at once with a no-connection alert.
        shadowOf(form.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit(form);
        assertEquals("No internet connection!", Kiosk.alertMessage());
    }

    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i));
        return items;
    }

    @Test
    public void searchFillsTheLastVisitAndScanAndResetWork() {
        Kiosk.sync("ARMOUR68");
        Activity_Visitor_Entry_Form form = openWalkIn();
        fill(form, "Ken Ho", "S888B", "81234567", "A002");
        ((Spinner) form.findViewById(R.id.visitor_entry_ddl_type)).setSelection(1);
        submit(form);
        awaitAlert("Check in success.");

        form = openWalkIn();
        type(form, R.id.visitor_entry_txt_nric, "888B");
        type(form, R.id.visitor_entry_txt_mobile, "81234567");
        // Searching with the NRIC and mobile of the earlier visit fills the name and type from
        // that visit.
        form.onSearch(null);
        awaitAlert("Success! Visitor record found!\n\n**If data is wrong, please enter mobile number and search again.");
        assertEquals("Ken Ho", text(form, R.id.visitor_entry_txt_name));
        assertEquals("Vendor", ((Spinner) form.findViewById(R.id.visitor_entry_ddl_type)).getSelectedItem());

        type(form, R.id.visitor_entry_txt_mobile, "80000000");
        form.onSearch(null);
        awaitAlert("No record found.");

        // checkActivities(true) makes starting an activity with no handler fail, so onScan shows
        // the install toast; with it off, the scan starts and a result can be returned.
        shadowOf(Kiosk.app()).checkActivities(true);
        form.onScan(null);
        assertEquals("Please install a barcode scanner app from Google Play Store!", ShadowToast.getTextOfLatestToast());
        shadowOf(Kiosk.app()).checkActivities(false);
        form.onScan(null);
        shadowOf(form).receiveResult(new Intent("com.google.zxing.client.android.SCAN"), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "T0123456Z"));
        // The scanned text is cut to its last four characters in the NRIC field.
        assertEquals("456Z", text(form, R.id.visitor_entry_txt_nric));

        form.onReset(null);
        assertEquals("", text(form, R.id.visitor_entry_txt_name));
        assertEquals("", text(form, R.id.visitor_entry_txt_nric));
        // Reset clears the text fields and returns the spinners to position 0.
        assertEquals(0, ((Spinner) form.findViewById(R.id.visitor_entry_ddl_type)).getSelectedItemPosition());
    }

    @Test
    public void questionAdapterRecordsYesOrNoForItsRow() {
        QuestionClass first = new QuestionClass();
        first.setQuestion("Fever?");
        QuestionClass second = new QuestionClass();
        second.setQuestion("Cough?");
        QuestionAdapter adapter = new QuestionAdapter(Kiosk.app(), Arrays.asList(first, second));
        ListView list = new ListView(Kiosk.app());
        // getView for position 1 binds the row to the second question, so its No button writes
        // only to that object and the first stays an empty string.
        View row = adapter.getView(1, null, list);
        assertEquals("Cough?", ((TextView) row.findViewById(R.id.yn_question)).getText().toString());
        row.findViewById(R.id.yn_question_no).performClick();
        assertEquals("No", second.getData());
        assertEquals("", first.getData());

        // Passing the same row back for position 0 rebinds it: the text and the radio state follow
        // the first question, and Yes now writes to the first question.
        row = adapter.getView(0, row, list);
        assertEquals("Fever?", ((TextView) row.findViewById(R.id.yn_question)).getText().toString());
        assertFalse(((RadioButton) row.findViewById(R.id.yn_question_no)).isChecked());
        row.findViewById(R.id.yn_question_yes).performClick();
        assertEquals("Yes", first.getData());
    }
}
