/*
 * Tracks active processes by id and holds one partial wake lock while at least one process is
 * registered.
 */
package com.cynevan.selfregistrationvms;

import android.content.Context;
import android.os.PowerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SleepController {
    /**
     * Only the keys matter; every value stored is null.
     */
    private static final Map<String, String> processIdMap = Collections.synchronizedMap(new HashMap<String, String>());

    private static PowerManager.WakeLock wakelock = null;

    /**
     * Sets the static lock shared by all callers; until an instance is built, addProcess and
     * removeProcess change only the map.
     */
    public SleepController(Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Utility.getAppName());
    }

    public static synchronized void addProcess(long idd) {
        // Adding the same id twice keeps one entry, so a single removeProcess clears it.
        processIdMap.put("" + idd, null);

        if (wakelock != null) {
            if (!wakelock.isHeld()) {
                wakelock.acquire();
            }
        }
    }

    public static synchronized void removeProcess(long idd) {
        processIdMap.remove("" + idd);
        // release once no process is left
        if (processIdMap.isEmpty()) {
            if (wakelock != null && wakelock.isHeld()) wakelock.release();
        }
    }
}
