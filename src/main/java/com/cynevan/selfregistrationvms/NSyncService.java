/*
 * Runs one background sync with the server: if a network is available it marks itself running,
 * registers a process with SleepController, builds the request fields and starts a Connector.
 * Results come back as Updater messages to StaticHandler. Those messages drive retries, parsing of
 * the downloaded data and shutdown. stop and notifyError undo the handler and process
 * registrations before stopSelf, and onDestroy clears the static running flag that blocks
 * overlapping runs.
 */
package com.cynevan.selfregistrationvms;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NSyncService extends Service {
    // Static handler keeping only a weak reference to the service
    private StaticHandler handler = new StaticHandler(this);

    private Connector connector;
    /**
     * Static, so it is shared across service instances; it is set on a fresh start and cleared
     * only in onDestroy.
     */
    public static boolean running;
    /**
     * Counts timeouts in the current run; reset to 0 on each fresh start.
     */
    private int attempts;
    /**
     * Start time in milliseconds, used as the SleepController key; removeProcess must receive this
     * same value.
     */
    private long processId;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!running) {
            Log.i("Output", "Sync service fresh call.");
            if (Utility.isConnected(this)) {
                running = true;
                attempts = 0;
                processId = Calendar.getInstance().getTimeInMillis();
                SleepController.addProcess(processId);

                String code = Database.getConfigCode(this);

                ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>(4);
                postData.add(new BasicNameValuePair("code", code));
                postData.add(new BasicNameValuePair("uuid", Database.getCache(this, "UUID")));
                postData.add(new BasicNameValuePair("serial", Utility.GetImei(this)));
                postData.add(new BasicNameValuePair("key", Utility.getKey()));
                postData.add(new BasicNameValuePair("version", Utility.getVersionNumber(this)));

                // An empty value means no previous sync, so the first request omits lastSync.
                String lastSync = Database.getLastSync(this);
                if (!lastSync.equals("")) {
                    postData.add(new BasicNameValuePair("lastSync", lastSync));
                    Log.i("output", "Sync service last sync: " + lastSync);
                }

                // Registered before connect so that every result message reaches this handler.
                Updater.registerClient(handler);

                // connect and process data
                connector = new Connector(Connector.SYNC, Utility.getServerString() + "Services/SelfRegistrationVmsSyncHandler.ashx", postData, getApplicationContext());
                connector.connect();
            } else {
                Log.i("Output", "Sync service not connected, stopping");
                stopSelf();
            }
        } else {
            Log.i("Output", "Sync service already running, ignored.");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static class StaticHandler extends Handler {
        private final WeakReference<NSyncService> reference;
        StaticHandler(NSyncService ssr) {
            reference = new WeakReference<>(ssr);
        }
        @Override
        public void handleMessage(Message message)
        {
            NSyncService nsyncService = reference.get();
            if (nsyncService != null) {
                switch (message.what) {
                    case Updater.CONNECTION_TIMEOUT:
                        // connection failed: retry while connected, up to 3 attempts
                        if (Utility.isConnected(nsyncService)) {
                            // Trace: attempts starts at 0; first timeout makes it 1 and retries,
                            // second makes it 2 and retries, third makes it 3 and stops, so at
                            // most three connections are made in total.
                            nsyncService.attempts += 1;
                            if (nsyncService.attempts < 3) {
                                nsyncService.connector.connect();
                            } else nsyncService.stop();
                        } else nsyncService.stop();
                        break;
                    case Updater.GENERIC_ERROR:
                        nsyncService.notifyError();
                        break;
                    // A successful download does not stop the service; it stops only on
                    // NO_NETWORK, SYNC_PARSED or INVALID_CONFIG_CODE.
                    case Updater.SYNC_DOWNLOADED:
                        try {
                            // Reads the downloaded payload back from the "SyncCache" entry and
                            // removes it; any failure while reading or parsing ends the run
                            // through notifyError.
                            String data = Database.removeFromCacheInMultiplePart(nsyncService.getApplicationContext(), "SyncCache");
                            new SyncParser().ParseData(nsyncService.getApplicationContext(), data);
                        } catch (Exception e) {
                            Log.i("output", String.valueOf(e.getMessage()));
                            nsyncService.notifyError();
                        }
                        break;
                    case Updater.NO_NETWORK:
                    case Updater.SYNC_PARSED:
                    case Updater.INVALID_CONFIG_CODE:
                        // All three cases end through stop, so Updater.syncSuccess is reported
                        // even for NO_NETWORK and INVALID_CONFIG_CODE.
                        nsyncService.stop();
                        break;
                }
            }
        }
    }

    /**
     * Same teardown as stop, but it reports an error instead of success. Unregistering first means
     * no further messages reach this instance.
     */
    private void notifyError() {
        Log.i("output", "Sync service error occurred.");
        Updater.unregisterClient(handler);
        SleepController.removeProcess(processId);
        Updater.errorOccured();
        stopSelf();
    }

    public void stop()
    {
        Log.i("output", "Sync service stopping.");
        Updater.unregisterClient(handler);
        SleepController.removeProcess(processId);
        Updater.syncSuccess();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i("output", "Sync service destroying.");
        // The flag is reset here rather than in stop, so a new start is accepted only once this
        // instance is destroyed.
        running = false;
        super.onDestroy();
    }
}
