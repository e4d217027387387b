/*
 * Checks the checkout screen against one visit that setUp checks in through the entry form, so
 * each test starts with exactly one open visit, holding pass A002, NRIC S7654321A and mobile
 * 98765432. A visit can be closed by its pass code or by NRIC plus mobile. Whether it closed shows
 * in the checkOutDate the server keeps for that visit. Cached pass, mobile-only and NRIC settings
 * change the title, which fields are shown and what makes Submit appear.
 */
package com.cynevan.selfregistrationvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vms.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    private VmsServer server;

    @Before
    public void setUp() throws Exception {
        server = Kiosk.device();
        // A location without questions, and one visit checked in through the entry form.
        Kiosk.sync("ARMOUR68");
        Activity_Visitor_Entry_Form form = Robolectric.buildActivity(Activity_Visitor_Entry_Form.class).setup().get();
        ((EditText) form.findViewById(R.id.visitor_entry_txt_name)).setText("Jane Doe");
        ((EditText) form.findViewById(R.id.visitor_entry_txt_nric)).setText("S7654321A");
        ((EditText) form.findViewById(R.id.visitor_entry_txt_mobile)).setText("98765432");
        ((EditText) form.findViewById(R.id.visitor_entry_txt_pass)).setText("A002");
        form.onSubmit(null);
        // The submit reaches the server in the background, so setUp waits until the visit is
        // recorded before any checkout starts.
        Kiosk.idleUntil(() -> server.visits().size() == 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call builds a new screen, so it reads the settings cached at that moment.
     */
    private static Activity_Checkout_Scan open() {
        return Robolectric.buildActivity(Activity_Checkout_Scan.class).setup().get();
    }

    private static void type(Activity_Checkout_Scan screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void checkOutByPassCodeClosesTheVisit() {
        Activity_Checkout_Scan screen = open();
        assertEquals(Kiosk.app().getString(R.string.checkout_scan_title_full),
                ((TextView) screen.findViewById(R.id.checkout_scan_title)).getText().toString());
        View submit = screen.findViewById(R.id.checkout_scan_submit_button);
        // Submit stays hidden until the entries are enough to search by; the pass code on its own
        // is enough.
        assertEquals(View.INVISIBLE, submit.getVisibility());
        type(screen, R.id.checkout_scan_txt_pass, "A002");
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        Kiosk.idleUntil(() -> Kiosk.alertMessage().equals("Check out success."));
        // checkOutDate is empty while the visit is open, so a non-empty value means the checkout
        // reached the server.
        assertFalse(server.visits().get(0).get("checkOutDate").isEmpty());
        // Dismissing the success dialog is what finishes the screen, so the test presses its
        // button before waiting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Kiosk.idleUntil(screen::isFinishing);
    }

    @Test
    public void checkOutByNricAndMobileThenNoOpenRecord() {
        Activity_Checkout_Scan screen = open();
        EditText nric = screen.findViewById(R.id.checkout_scan_txt_nric);
        nric.requestFocus();
        type(screen, R.id.checkout_scan_txt_nric, "S7654321A");
        screen.findViewById(R.id.checkout_scan_txt_mobile).requestFocus();
        // Once focus moves to the mobile field, the NRIC field keeps only the last four
        // characters, the same form in which the visit holds it.
        assertEquals("321A", nric.getText().toString());
        type(screen, R.id.checkout_scan_txt_mobile, "98765432");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.checkout_scan_submit_button).getVisibility());
        screen.onSubmit(null);
        Kiosk.idleUntil(() -> Kiosk.alertMessage().equals("Check out success."));

        screen = open();
        type(screen, R.id.checkout_scan_txt_nric, "321A");
        type(screen, R.id.checkout_scan_txt_mobile, "98765432");
        screen.onSubmit(null);
        // A closed visit cannot be closed again: a second checkout with the same details finds no
        // open record.
        Kiosk.idleUntil(() -> Kiosk.alertMessage().startsWith("Fail! No check in record found!"));
    }

    @Test
    public void mobileOnlyAndNoPassSettingsChangeTheFields() {
        Database.insertToCache(Kiosk.app(), "PASS_ID_MANDATORY", "No");
        Database.insertToCache(Kiosk.app(), "ONLY_MOBILE_NUM_MANDATORY", "Yes");
        Activity_Checkout_Scan screen = open();
        // Pass not mandatory together with mobile-only selects a different title and hides the
        // pass field and its "or" separator.
        assertEquals(Kiosk.app().getString(R.string.checkout_scan_title_no_pass_mn_m),
                ((TextView) screen.findViewById(R.id.checkout_scan_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.checkout_scan_txt_pass).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.checkout_or).getVisibility());
        type(screen, R.id.checkout_scan_txt_mobile, "98765432");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.checkout_scan_submit_button).getVisibility());
        type(screen, R.id.checkout_scan_txt_nric, "32");
        screen.onSubmit(null);
        // A two-character NRIC is refused with an alert that shows without waiting, and the visit
        // stays open.
        assertEquals("Invalid ID!", Kiosk.alertMessage());
        assertTrue(server.visits().get(0).get("checkOutDate").isEmpty());

        // Making NRIC not mandatory as well removes the NRIC field, so the mobile number alone
        // closes the visit.
        Database.insertToCache(Kiosk.app(), "NRIC_MANDATORY", "No");
        screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.checkout_scan_txt_nric).getVisibility());
        type(screen, R.id.checkout_scan_txt_mobile, "98765432");
        screen.onSubmit(null);
        Kiosk.idleUntil(() -> Kiosk.alertMessage().equals("Check out success."));
        assertFalse(server.visits().get(0).get("checkOutDate").isEmpty());

        // Neither NRIC nor pass shown outside mobile-only mode: the mobile number enables submit.
        Database.insertToCache(Kiosk.app(), "ONLY_MOBILE_NUM_MANDATORY", "No");
        screen = open();
        type(screen, R.id.checkout_scan_txt_mobile, "98765432");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.checkout_scan_submit_button).getVisibility());
    }
}
