/*
 * Drives one start of the launcher screen under Robolectric with native graphics, and reports it
 * as console text and a PNG. Kiosk.device gives a fresh stub server. Permissions are granted only
 * if the activity asked for them. When the code property is set and the location-code dialog is
 * up, the code is typed in, and the start waits for the sync to end and for the client logo. It
 * then prints every visible, non-empty text of the activity window and of any showing dialog, and
 * draws both into one bitmap, with the dialog centred over a dimmed screen.
 */
package com.cynevan.selfregistrationvms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import vms.VmsServer;

/**
 * The start (not a test): launches the kiosk from its manifest as a new user would, with the
 * stub server behind it, prints what the screen shows and writes target/kiosk-start.png.
 * With -Dcode=ACME01 the location code is typed into the app's dialog and synced first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskStart {

    /**
     * Runs as a test only so that the Robolectric runner builds the app environment. It asserts
     * nothing, so it fails only on an exception or when Kiosk.idleUntil times out after 10 s.
     */
    @Test
    public void start() throws Exception {
        VmsServer server = Kiosk.device();
        ActivityController<Activity_In_Out> controller = Robolectric.buildActivity(Activity_In_Out.class).setup();
        // setup() has already run onCreate through onResume. A recorded permission request means
        // the start waited on permissions, so they are granted, and pause/resume lets onResume run
        // again with them.
        if (shadowOf(controller.get()).getLastRequestedPermission() != null) {
            Kiosk.grantPermissions();
            controller.pause().resume();
        }
        // The empty default skips the sync branch, so the picture shows the screen as the app
        // leaves it at start.
        String code = System.getProperty("code", "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must hold the location-code field. If another dialog is on top, or
        // none is, the code goes unused.
        if (!code.isEmpty() && dialog != null && dialog.findViewById(R.id.location_code_text) != null) {
            ((EditText) dialog.findViewById(R.id.location_code_text)).setText(code);
            dialog.findViewById(R.id.location_next_button).performClick();
            // Waits until the sync service has finished and a last-sync value is stored.
            Kiosk.idleUntil(() -> !NSyncService.running && !Database.getLastSync(controller.get()).isEmpty());
            // The logo, when the location has one, arrives through Picasso.
            long end = System.currentTimeMillis() + 3000;
            // Polls for up to 3 s. A location without a logo ends the loop at the deadline instead
            // of failing the run.
            while (System.currentTimeMillis() < end
                    && ((android.widget.ImageView) controller.get().findViewById(R.id.in_out_client_logo)).getDrawable() == null) {
                // A condition that is already true makes idleUntil do a single pass: 10 ms of
                // main-looper time plus one round of started services.
                Kiosk.idleUntil(() -> true);
            }
            // Lets onResume run again after the sync, so the drawn screen reflects what resume
            // does with the stored data.
            controller.pause().resume();
        }

        View screen = controller.get().getWindow().getDecorView();
        System.out.println("== Screen: " + controller.get().getClass().getSimpleName());
        print(screen);
        dialog = ShadowDialog.getLatestDialog();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The latest dialog is read again because the sync may have replaced or dismissed the code
        // dialog. Only a dialog that is still showing is drawn.
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // A dialog window here can be left without a layout, with zero width. Measuring it at
            // most screen-sized and laying it out at the origin gives it a size to draw and to
            // centre.
            if (window.getWidth() == 0) {
                window.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            }
            System.out.println("== Dialog");
            print(window);
            // Black at alpha 120 of 255 is laid over the screen, dimming it by about 47% beneath
            // the dialog.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            // Centres the dialog. For example, a 1080-wide screen and an 800-wide dialog give an x
            // offset of (1080 - 800) / 2 = 140.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory. The target directory must already exist,
        // or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/kiosk-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/kiosk-start.png");
        server.stop();
    }

    /**
     * Walks the views depth-first in child order. A view that is not VISIBLE is skipped together
     * with all its children, and EditText values are tagged so that entered text stands apart from
     * labels and buttons.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + (view instanceof EditText ? "[field] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
