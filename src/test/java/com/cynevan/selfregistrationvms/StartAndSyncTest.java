/*
 * Follows the launcher Activity_In_Out from a new install through permission requests, the
 * location-code dialog and the sync into Database, against a stub VmsServer created per test.
 * Tests drive the dialogs through ShadowDialog, read alerts with Kiosk.alertMessage, and wait on
 * NSyncService.running through Kiosk.idleUntil, which also starts the services the activity asks
 * for. The last test calls Database and SyncParser directly to pin the storage rules the sync
 * relies on: values split over several cache keys, deletion by status, and parsing that stops at a
 * malformed row.
 */
package com.cynevan.selfregistrationvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import vms.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndSyncTest {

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
     * setup() reaches the first resume before any permission exists. Granting them and then
     * running pause/resume gives a second resume that proceeds with them, and that resume opens
     * the location-code dialog.
     */
    private ActivityController<Activity_In_Out> launchWithPermissions() throws Exception {
        ActivityController<Activity_In_Out> controller = Robolectric.buildActivity(Activity_In_Out.class).setup();
        Kiosk.grantPermissions();
        controller.pause().resume();
        return controller;
    }

    /**
     * Works on whichever dialog is latest, so the caller must make sure the code dialog is the one
     * on top.
     */
    private static void enterCode(String code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.location_code_text)).setText(code);
        dialog.findViewById(R.id.location_next_button).performClick();
    }

    @Test
    public void launcherAsksPermissionsThenSyncsTheLocationIntoTheTables() throws Exception {
        ActivityController<Activity_In_Out> controller = Robolectric.buildActivity(Activity_In_Out.class).setup();
        Activity_In_Out activity = controller.get();
        // The first start asks for permissions, fine location among them, and shows no dialog
        // until they are answered.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        assertNull(ShadowDialog.getLatestDialog());

        // Refused: the kiosk says which permissions it needs and asks again on the next resume.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission is refused under the request's own code, in the form the
        // system reports an answer.
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertTrue(Kiosk.alertMessage().contains("Camera, Storage, Phone State, GPS Location & Recording"));
        controller.pause().resume();
        // A different request object shows the permissions were requested again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        Kiosk.grantPermissions();
        controller.pause().resume();
        String uuid = Database.getCache(activity, "UUID");
        // Thirty-six characters is the length of a hyphenated UUID string. The id exists once the
        // permissions are granted.
        assertEquals(36, uuid.length());
        assertEquals("Powered by: Acme Solutions v1.0",
                ((TextView) activity.findViewById(R.id.in_out_txt_version)).getText().toString());

        enterCode("ACME01");
        // Waits both for the sync to end and for the client logo to load, so the tables are filled
        // before they are read.
        Kiosk.idleUntil(() -> !NSyncService.running
                && ((ImageView) activity.findViewById(R.id.in_out_client_logo)).getDrawable() != null);

        // The expected values are what the stub server holds for this code. P003 is not among its
        // passes.
        assertEquals("ACME01", Database.getConfigCode(activity));
        assertEquals(12, Database.getCompanyUid(activity));
        assertTrue(Database.getTermsConditions(activity).contains("pass & follow"));
        assertEquals(Arrays.asList("Visitor", "Contractor"), Database.getTypes(activity).get(1));
        assertEquals(Arrays.asList("Lobby", "Warehouse"), Database.getDestinations(activity).get(1));
        assertTrue(Database.checkPassId(activity, "P001"));
        assertFalse(Database.checkPassId(activity, "P003"));
        assertEquals("1", Database.getQuestionSetId(activity));
        assertFalse(Database.getLastSync(activity).isEmpty());
        // The multi-part SyncCache is left empty after the sync, while the device UUID survives it
        // unchanged.
        assertEquals("", Database.removeFromCacheInMultiplePart(activity, "SyncCache"));
        assertEquals(uuid, Database.getCache(activity, "UUID"));

        // The licence part is never granted, so the account check stops the kiosk.
        controller.pause().resume();
        // The alert is read right after resume, without idling, so the account check must show it
        // during resume.
        AlertDialog disabled = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(disabled).getMessage().toString().startsWith("Sorry, your account has been disabled!"));

        // A screen closed during a sync gets no result from it.
        shadowOf(activity).clickMenuItem(R.id.sync_option);
        // The sync menu registers the activity's handler as an Updater client, and destroying the
        // activity must remove it.
        assertTrue(Updater.clients.contains(activity.handler));
        controller.pause().stop().destroy();
        assertFalse(Updater.clients.contains(activity.handler));
    }

    @Test
    public void locationCodeDialogRejectsBlankAndInvalidCodes() throws Exception {
        ActivityController<Activity_In_Out> controller = launchWithPermissions();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // A code of only spaces counts as blank: a toast is shown and the dialog stays open.
        enterCode("   ");
        assertEquals("Please enter location code!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        enterCode("NOPE");
        // An unknown code runs a sync, which ends with a toast and a new code dialog in place of
        // the old one.
        Kiosk.idleUntil(() -> !NSyncService.running && ShadowDialog.getLatestDialog() != dialog);
        assertEquals("Invalid location code!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.location_code_text));

        // Cancelling the code dialog finishes the launcher.
        ShadowDialog.getLatestDialog().findViewById(R.id.location_cancel_button).performClick();
        assertTrue(controller.get().isFinishing());    }

    @Test
    public void unreachableServerAndNoNetworkShowTheirAlerts() throws Exception {
        ActivityController<Activity_In_Out> controller = launchWithPermissions();
        // Stopping the server before the code is entered makes the sync end in the system-error
        // alert.
        server.stop();
        enterCode("ACME01");
        Kiosk.idleUntil(() -> !NSyncService.running);
        assertEquals("System error, do contact Acme Helpdesk.",
                Kiosk.alertMessage());

        // With no active network, the sync menu shows its alert at once, without any idling.
        shadowOf(controller.get().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(controller.get()).clickMenuItem(R.id.sync_option);
        assertEquals("Failed! It's no internet connection! please try later.",
                Kiosk.alertMessage());
    }

    @Test
    public void locationOffAsksToEnableGpsAndWaits() throws Exception {
        Kiosk.grantPermissions();
        // Location is off before the launcher is built, so its first resume shows the GPS alert
        // and starts no service. Once location is on, another resume starts GPSService.
        shadowOf(Kiosk.app().getSystemService(android.location.LocationManager.class)).setLocationEnabled(false);
        ActivityController<Activity_In_Out> controller = Robolectric.buildActivity(Activity_In_Out.class).setup();
        assertEquals("Please enable GPS to continue",
                Kiosk.alertMessage());
        assertNull(shadowOf(Kiosk.app()).peekNextStartedService());

        shadowOf(Kiosk.app().getSystemService(android.location.LocationManager.class)).setLocationEnabled(true);
        controller.pause().resume();
        assertEquals(GPSService.class.getName(), shadowOf(Kiosk.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncRulesCacheInPartsDeleteRowsAndKeepRowsBeforeAMalformedRecord() {
        // The value is stored as parts: the first key holds the leading "ab" and SyncCache3 holds
        // "fgh". Removing joins all parts back into the whole string, and a second remove returns
        // empty.
        Database.insertOrUpdateToCacheInMultiplePart(Kiosk.app(), "SyncCache", "abcdefghijk");
        assertEquals("ab", Database.getCache(Kiosk.app(), "SyncCache"));
        assertEquals("fgh", Database.getCache(Kiosk.app(), "SyncCache3"));
        assertEquals("abcdefghijk", Database.removeFromCacheInMultiplePart(Kiosk.app(), "SyncCache"));
        assertEquals("", Database.removeFromCacheInMultiplePart(Kiosk.app(), "SyncCache"));

        // Type 5 exists beforehand, so the Delete status in the parsed data has a row to remove.
        Database.replaceOrInsertVisitorType(Kiosk.app(), 5, "Courier", "Active");
        SyncParser parser = new SyncParser();
        // The second destination has a non-numeric ID. The row before it is kept, while it and the
        // rows after it, ID 3 included, are not stored.
        parser.ParseData(Kiosk.app(), "<Ts><T><ID>5</ID><Name>Courier</Name><Status>Delete</Status></T></Ts>"
                + "<DCs><DC><ID>1</ID><Name>Lobby</Name><Status>Active</Status></DC>"
                + "<DC><ID>two</ID><Name>Bad</Name><Status>Active</Status></DC>"
                + "<DC><ID>3</ID><Name>Roof</Name><Status>Active</Status></DC></DCs>");
        // The parse is waited for through the last-sync value it leaves set.
        Kiosk.idleUntil(() -> !Database.getLastSync(Kiosk.app()).isEmpty());
        // The deleted type leaves the first list from getTypes empty, and index 1 of
        // getDestinations holds the stored names.
        assertTrue(Database.getTypes(Kiosk.app()).get(0).isEmpty());
        assertEquals(Arrays.asList("Lobby"), Database.getDestinations(Kiosk.app()).get(1));
    }
}
