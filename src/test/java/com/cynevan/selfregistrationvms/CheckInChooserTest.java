/*
 * Walks a visitor from the check-in start screen through the terms screen, the walk-in or
 * appointment chooser and the appointment search, checking each step by the Intent it starts next.
 * Each test syncs ACME01 against a fresh server from Kiosk.device() and stops that server
 * afterwards. Settings written through Database.insertToCache change which screens appear and
 * which fields show. Work that reaches the server, such as the appointment search and the stand
 * temperature fetch, is awaited with Kiosk.idleUntil before results are read.
 */
package com.cynevan.selfregistrationvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vms.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class CheckInChooserTest {

    private VmsServer server;

    @Before
    public void setUp() throws Exception {
        server = Kiosk.device();
        Kiosk.sync("ACME01");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the oldest activity start not yet read, so successive calls see successive starts in
     * order.
     */
    private static Intent nextActivity() {
        return shadowOf(Kiosk.app()).getNextStartedActivity();
    }

    @Test
    public void agreedTermsLeadToTheChooserWhoseButtonsRouteTheVisitor() {
        Activity_In_Out start = Robolectric.buildActivity(Activity_In_Out.class).create().get();
        // After the sync, onCheckIn opens the terms screen; with "T&C" cached as "No" at the end
        // of this test, the same call goes straight to the chooser instead.
        start.onCheckIn(null);
        assertEquals(Activity_Term_Conditions.class.getName(), nextActivity().getComponent().getClassName());

        Activity_Term_Conditions terms = Robolectric.buildActivity(Activity_Term_Conditions.class).setup().get();
        WebView webView = terms.findViewById(R.id.tc_webView);
        // The loaded page is checked by a fragment of the location's terms text.
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("pass & follow"));
        ((SwitchCompat) terms.findViewById(R.id.sAgree)).setChecked(true);
        terms.onNext(null);
        assertEquals(Activity_Appointment_New_Sel.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(terms.isFinishing());

        Activity_Appointment_New_Sel chooser = Robolectric.buildActivity(Activity_Appointment_New_Sel.class).setup().get();
        chooser.onWalkIn(null);
        Intent walkIn = nextActivity();
        assertEquals(Activity_Visitor_Entry_Form.class.getName(), walkIn.getComponent().getClassName());
        // The walk-in route passes isAppointment as false; reading it with a default of true makes
        // a missing extra fail the assertion.
        assertFalse(walkIn.getBooleanExtra("isAppointment", true));
        // The chooser finishes after routing, so a fresh chooser is built to test the appointment
        // button.
        assertTrue(chooser.isFinishing());

        chooser = Robolectric.buildActivity(Activity_Appointment_New_Sel.class).setup().get();
        chooser.onAppointment(null);
        assertEquals(Activity_Appointment_Scan.class.getName(), nextActivity().getComponent().getClassName());

        Database.insertToCache(Kiosk.app(), "T&C", "No");
        start.onCheckIn(null);
        assertEquals(Activity_Appointment_New_Sel.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void termsNeedTheSwitchAndTheStandReadingPrefillsTheForm() {
        Activity_Term_Conditions terms = Robolectric.buildActivity(Activity_Term_Conditions.class).setup().get();
        terms.onNext(null);
        assertEquals("Please agree the Terms and Conditions to continue.", ShadowToast.getTextOfLatestToast());
        assertFalse(terms.isFinishing());

        // With "VMS_STAND" set to Yes, building the chooser fetches the stand's reading into the
        // "VMS_STAND_TEMP" cache; the wait ends once that cache is no longer empty.
        Database.insertToCache(Kiosk.app(), "VMS_STAND", "Yes");
        Robolectric.buildActivity(Activity_Appointment_New_Sel.class).setup();
        Kiosk.idleUntil(() -> !Database.getCache(Kiosk.app(), "VMS_STAND_TEMP").isEmpty());
        assertEquals("36.6", Database.getCache(Kiosk.app(), "VMS_STAND_TEMP"));
        // The entry form prefills its temperature field from the cached stand reading.
        Activity_Visitor_Entry_Form form = Robolectric.buildActivity(Activity_Visitor_Entry_Form.class).setup().get();
        assertEquals("36.6", ((EditText) form.findViewById(R.id.visitor_entry_txt_temperature)).getText().toString());

        // A stand that has no reading for the location answers without "temperature".
        Database.UpdateConfigCode(Kiosk.app(), "ARMOUR68");
        Robolectric.buildActivity(Activity_Appointment_New_Sel.class).setup();
        // A missing temperature is cached as "0", so the wait looks for that string rather than an
        // empty one.
        Kiosk.idleUntil(() -> Database.getCache(Kiosk.app(), "VMS_STAND_TEMP").equals("0"));
    }

    /**
     * Types both search fields, giving each focus first; once focus leaves the NRIC field, that
     * field holds only its last four characters, as foundAppointmentOpensThePrefilledForm checks.
     */
    private static Activity_Appointment_Scan search(String nric, String mobile) {
        Activity_Appointment_Scan scan = Robolectric.buildActivity(Activity_Appointment_Scan.class).setup().get();
        EditText txtNric = scan.findViewById(R.id.app_scan_txt_nric);
        EditText txtMobile = scan.findViewById(R.id.app_scan_txt_mobile);
        txtNric.requestFocus();
        txtNric.setText(nric);
        txtMobile.requestFocus();
        txtMobile.setText(mobile);
        return scan;
    }

    @Test
    public void foundAppointmentOpensThePrefilledForm() {
        Activity_Appointment_Scan scan = search("S1234567D", "91234567");
        assertEquals("567D", ((EditText) scan.findViewById(R.id.app_scan_txt_nric)).getText().toString());
        View searchButton = scan.findViewById(R.id.app_scan_search_button);
        assertEquals(View.VISIBLE, searchButton.getVisibility());
        searchButton.performClick();
        // The search finishes in the background, and the scan screen finishes once an appointment
        // is found.
        Kiosk.idleUntil(scan::isFinishing);
        Intent intent = nextActivity();
        assertTrue(intent.getBooleanExtra("isAppointment", false));

        // Building the form with the Intent that carries the found appointment fills in the name,
        // the company and the three spinners.
        Activity_Visitor_Entry_Form form = Robolectric.buildActivity(Activity_Visitor_Entry_Form.class, intent).setup().get();
        assertEquals("Daniel Ong", ((EditText) form.findViewById(R.id.visitor_entry_txt_name)).getText().toString());
        assertEquals("Parcel Co", ((EditText) form.findViewById(R.id.visitor_entry_txt_company)).getText().toString());
        assertEquals("Contractor", ((Spinner) form.findViewById(R.id.visitor_entry_ddl_type)).getSelectedItem());
        assertEquals("Warehouse", ((Spinner) form.findViewById(R.id.visitor_entry_ddl_destination)).getSelectedItem());
        assertEquals("Delivery", ((Spinner) form.findViewById(R.id.visitor_entry_ddl_purpose)).getSelectedItem());
    }

    @Test
    public void appointmentSearchRulesAndNoRecord() {
        Activity_Appointment_Scan scan = search("567D", "1234567");
        // A seven-digit mobile number keeps the search button hidden, even with a four-character
        // NRIC.
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.app_scan_search_button).getVisibility());

        scan = search("0000", "91234567");
        scan.findViewById(R.id.app_scan_search_button).performClick();
        // A well-formed search with no matching appointment ends in the failure dialog.
        Kiosk.idleUntil(() -> Kiosk.alertMessage().startsWith("Fail!"));
        assertEquals("Fail! No appointment record found!", Kiosk.alertMessage());

        // With NRIC not mandatory, the NRIC field is gone and the mobile number alone finds the
        // appointment and finishes the screen.
        Database.insertToCache(Kiosk.app(), "NRIC_MANDATORY", "No");
        scan = Robolectric.buildActivity(Activity_Appointment_Scan.class).setup().get();
        assertEquals(View.GONE, scan.findViewById(R.id.app_scan_txt_nric).getVisibility());
        ((EditText) scan.findViewById(R.id.app_scan_txt_mobile)).setText("91234567");
        scan.findViewById(R.id.app_scan_search_button).performClick();
        Kiosk.idleUntil(scan::isFinishing);
    }
}
