/*
 * Fades a view out and back in, each half taking 150 milliseconds, by starting the fade-in from
 * the fade-out's end action.
 */
package com.cynevan.selfregistrationvms;

import android.view.View;

public class ViewAnimation {

    private static final long DURATION = 150;

    // Fades the view out, then back in.
    static void fadeOutIn(final View view) {
        view.animate().alpha(0f).setDuration(DURATION)
                .withEndAction(() -> view.animate().alpha(1f).setDuration(DURATION).start())
                .start();
    }
}
