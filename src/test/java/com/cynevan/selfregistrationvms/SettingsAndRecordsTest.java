/*
 * Exercises the settings panel and the visitor-records screen against the stub VmsServer, which
 * Kiosk.device creates before each test and tearDown stops. Tests first sync a location code
 * through Kiosk.sync, then drive activities built with Robolectric. A long press on the launcher
 * logo opens UpdatePanel, whose toggles write to Database and change the entry form. Check-ins
 * submitted from the entry form are counted on the server, then listed, grouped by day, filtered
 * by date and mobile, and checked out from Activity_Visitor. Waits go through Kiosk.idleUntil,
 * which also runs any services the screens start.
 */
package com.cynevan.selfregistrationvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import vms.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndRecordsTest {

    /**
     * A new stub server for each test. One test stops it early so that later calls fail.
     */
    private VmsServer server;

    @Before
    public void setUp() throws Exception {
        server = Kiosk.device();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Both events carry the same timestamps, so the hold time comes only from the real sleep
     * between dispatching them. Point (1,1) lies inside the view.
     */
    private static void press(View view, long heldMillis) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(heldMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void longPressOpensTheSettingsWhoseTogglesPersistAndAreObeyed() throws Exception {
        Kiosk.sync("ACME01");
        Activity_In_Out start = Robolectric.buildActivity(Activity_In_Out.class).create().get();
        View logo = start.findViewById(R.id.in_out_app_logo);
        // A 100 ms press opens nothing, while the 3100 ms press opens the settings panel, so the
        // hold threshold lies between those two values.
        press(logo, 100);
        assertNull(shadowOf(start).getNextStartedActivity());
        press(logo, 3100);
        assertEquals(UpdatePanel.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // The panel is built directly, because Robolectric only records started activities and
        // does not launch them.
        UpdatePanel panel = Robolectric.buildActivity(UpdatePanel.class).setup().get();
        assertEquals("Version: 1.0", text(panel.findViewById(R.id.update_panel_version_text)));
        assertEquals("Location Code: ACME01", text(panel.findViewById(R.id.update_panel_location_code_text)));
        // Handlers are called with a null view, so they must not use their argument.
        panel.onSettings(null);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.update_panel_settings_layout).getVisibility());
        ToggleButton hideNric = panel.findViewById(R.id.btnNRICMandatory);
        ToggleButton tcBefore = panel.findViewById(R.id.btnTcBeforeCheckIn);
        // Defaults after a sync: the NRIC toggle is off and the terms-before-check-in toggle is
        // on.
        assertFalse(hideNric.isChecked());
        assertTrue(tcBefore.isChecked());
        // Checking a toggle stores its value at once. The NRIC toggle checked saves NRIC_MANDATORY
        // as No. Turning on terms after check-in saves "T&C After" as Yes, saves "T&C" as No and
        // unchecks the terms-before toggle, so the two terms toggles exclude each other.
        hideNric.setChecked(true);
        ((ToggleButton) panel.findViewById(R.id.btnTcAfterCheckIn)).setChecked(true);
        assertEquals("No", Database.getCache(panel, "NRIC_MANDATORY"));
        assertEquals("Yes", Database.getCache(panel, "T&C After"));
        assertEquals("No", Database.getCache(panel, "T&C"));
        assertFalse(tcBefore.isChecked());
        panel.onSettingsReturn(null);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.update_panel_main_layout).getVisibility());

        // A new panel reads the stored toggles back, and the entry form then hides the NRIC row.
        panel = Robolectric.buildActivity(UpdatePanel.class).setup().get();
        assertTrue(((ToggleButton) panel.findViewById(R.id.btnNRICMandatory)).isChecked());
        assertTrue(((ToggleButton) panel.findViewById(R.id.btnTcAfterCheckIn)).isChecked());
        Activity_Visitor_Entry_Form form = Robolectric.buildActivity(Activity_Visitor_Entry_Form.class).setup().get();
        assertEquals(View.GONE, form.findViewById(R.id.visitor_entry_nric_layout).getVisibility());

        // The device has a browser but no store app.
        String page = "https://play.google.com/store/apps/details?id=com.cynevan.selfregistrationvms";
        // The resolve entry makes the store page's VIEW intent resolvable. checkActivities(true)
        // makes startActivity throw for intents that nothing resolves, so the update action must
        // start an intent the device can open.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(Kiosk.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(Kiosk.app()).checkActivities(true);
        panel.onUpdate(null);
        Intent store = shadowOf(panel).getNextStartedActivity();
        // The started intent carries the store page address as its data.
        assertEquals(page, store.getDataString());
        panel.onVisitorRecords(null);
        assertEquals(Activity_Visitor.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        // Opening the records also finishes the panel.
        assertTrue(panel.isFinishing());
    }

    /**
     * Fills and submits the entry form, then waits until the stub server holds exactly one more
     * visit. Every visitor gets the same NRIC value.
     */
    private void checkIn(String name, String mobile, String pass) {
        Activity_Visitor_Entry_Form form = Robolectric.buildActivity(Activity_Visitor_Entry_Form.class).setup().get();
        ((EditText) form.findViewById(R.id.visitor_entry_txt_name)).setText(name);
        ((EditText) form.findViewById(R.id.visitor_entry_txt_nric)).setText("123A");
        ((EditText) form.findViewById(R.id.visitor_entry_txt_mobile)).setText(mobile);
        ((EditText) form.findViewById(R.id.visitor_entry_txt_pass)).setText(pass);
        int before = server.visits().size();
        form.onSubmit(null);
        Kiosk.idleUntil(() -> server.visits().size() == before + 1);
    }

    /** Another kiosk of the company checked a visitor in yesterday. */
    private void checkInYesterday() throws Exception {
        // Posts straight to the stub's check-in endpoint, not through the app. The submit date is
        // one day back in yyyyMMddHHmmss form, so the visit falls into yesterday's group.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String body = "{\"CompanyUID\":68,\"Name\":\"Old Visit\",\"NRIC\":\"777Z\",\"Mobile\":\"87654321\",\"PassCode\":\"\","
                + "\"PhoneSubmitDate\":\"" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(yesterday.getTime()) + "\"}";
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "rest/api/SrVmsCheckIn").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request, and 200 shows the stub accepted the record.
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void recordsAreCountedGroupedByDayAndCheckedOutTogether() throws Exception {
        Kiosk.sync("ARMOUR68");
        checkIn("Ken Ho", "81234567", "A001");
        checkIn("Lim Wei", "82345678", "A002");
        Activity_Visitor records = Robolectric.buildActivity(Activity_Visitor.class).setup().get();
        LinearLayout list = records.findViewById(R.id.visitor_listview);
        // Both visits are from today, so the list holds a single day group.
        Kiosk.idleUntil(() -> list.getChildCount() == 1);
        // The counters read active, checked in and checked out: two in, none out yet.
        assertEquals("2", text(records.findViewById(R.id.visitor_active_visitor)));
        assertEquals("2", text(records.findViewById(R.id.visitor_check_in_visitor)));
        assertEquals("0", text(records.findViewById(R.id.visitor_check_out_visitor)));
        String today = new SimpleDateFormat("dd-MM-yyyy EEEE", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        View group = list.getChildAt(0);
        // The header is the date as dd-MM-yyyy plus the weekday, followed by the group's row count
        // in brackets, here "(2)".
        assertEquals(today + " (2)", text(group.findViewById(R.id.section_grouping_listview_item_header)));
        LinearLayout rows = group.findViewById(R.id.section_grouping_linear_scroll);
        // Groups start collapsed, and the expand button makes their rows visible.
        assertEquals(View.GONE, rows.getVisibility());
        group.findViewById(R.id.section_grouping_listview_expand_button).performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals("Ken Ho", text(rows.getChildAt(0).findViewById(R.id.visitor_list_view_item_name)));
        assertEquals("Visitor Co.", text(rows.getChildAt(0).findViewById(R.id.visitor_list_view_item_from_title)));

        Button checkout = records.findViewById(R.id.visitor_checkout_button);
        assertEquals(View.VISIBLE, checkout.getVisibility());
        // Checkout asks for confirmation first. The positive button checks out every listed visit
        // together, and both server records then carry a checkOutDate.
        checkout.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kiosk.idleUntil(() -> Kiosk.alertMessage().equals("Check out success."));
        assertFalse(server.visits().get(0).get("checkOutDate").isEmpty());
        assertFalse(server.visits().get(1).get("checkOutDate").isEmpty());

        // A failed check out takes its progress dialog down with it.
        server.stop();
        // With the server stopped, the same flow must end in the failure alert and leave the
        // screen's info dialog closed.
        checkout.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kiosk.idleUntil(() -> Kiosk.alertMessage().equals("Fail! Please try again!"));
        assertFalse(records.infoDialog.isShowing());
    }

    @Test
    public void filterByDatesAndNoRecords() throws Exception {
        Kiosk.sync("ARMOUR68");
        checkInYesterday();
        checkIn("Ken Ho", "81234567", "A001");
        Activity_Visitor records = Robolectric.buildActivity(Activity_Visitor.class).setup().get();
        LinearLayout list = records.findViewById(R.id.visitor_listview);
        // At first only today's visit is listed, because the default range leaves out yesterday's
        // record.
        Kiosk.idleUntil(() -> list.getChildCount() == 1);

        records.findViewById(R.id.visitor_filter_button).performClick();
        assertEquals(View.VISIBLE, records.findViewById(R.id.visitor_filter_panel).getVisibility());
        // The start date opens a date picker. Moving it one day back and confirming shows the date
        // as dd/MM/yyyy, and a refresh then lists two day groups with today's first.
        records.findViewById(R.id.visitor_date_start_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Kiosk.idleUntil(() -> text(records.findViewById(R.id.visitor_date_start_text))
                .equals(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(yesterday.getTime())));
        records.findViewById(R.id.visitor_refresh_button).performClick();
        Kiosk.idleUntil(() -> list.getChildCount() == 2);
        String todayKey = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        assertTrue(text(list.getChildAt(0).findViewById(R.id.section_grouping_listview_item_header)).startsWith(todayKey));
        // The check-in count follows the filtered range: today's visit plus yesterday's.
        assertEquals("2", text(records.findViewById(R.id.visitor_check_in_visitor)));

        records.findViewById(R.id.visitor_filter_button).performClick();
        ((EditText) records.findViewById(R.id.visitor_filter_mobile)).setText("80000000");
        records.findViewById(R.id.visitor_refresh_button).performClick();
        Kiosk.idleUntil(() -> Kiosk.alertMessage().equals("No available visitor record."));

        // With no active network, the refresh shows the no-connection alert at once, without any
        // idling.
        shadowOf(records.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        records.findViewById(R.id.visitor_refresh_button).performClick();
        assertEquals("Failed! It's no internet connection! please try later.", Kiosk.alertMessage());
    }
}
