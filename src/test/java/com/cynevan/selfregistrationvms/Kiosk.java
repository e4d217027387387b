package com.cynevan.selfregistrationvms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vms.VmsServer;

/**
 * The phone's part for tests and the start: Robolectric is the host, so this grants permissions
 * as a user would, turns location on, gives the media player its sound, and starts and stops the
 * services that the app asks for.
 */
final class Kiosk {

    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    private Kiosk() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new device with the stub server behind the app's addresses. */
    static VmsServer device() throws Exception {
        Updater.clients.clear();
        services.clear();
        NSyncService.running = false;
        // Android creates every declared provider when the process starts; Robolectric only on use.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cynevan.selfregistrationvms.com.squareup.picasso");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).setLocationEnabled(true);
        return new VmsServer().useForApp();
    }

    /** The user accepts every permission that the app declares. */
    static void grantPermissions() throws Exception {
        String[] declared = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app()).grantPermissions(declared);
    }

    /** Runs the main looper and the started services until the condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The clock moves with real time, so delayed messages on every looper come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts what the app passed to startService and destroys services that stopped themselves. */
    @SuppressWarnings("unchecked")
    static void runServices() {
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(service);
                service.destroy();
            }
        }
    }

    /** The message of the alert dialog shown last, or "" before any. */
    static String alertMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Syncs the location code as the app does after the code dialog. */
    static void sync(String code) {
        Database.UpdateConfigCode(app(), code);
        app().startService(new Intent(app(), NSyncService.class));
        idleUntil(() -> !NSyncService.running && !Database.getLastSync(app()).isEmpty());
    }
}
