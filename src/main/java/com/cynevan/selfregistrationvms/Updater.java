/*
 * Broadcasts app events to every registered Android Handler through one shared static list.
 * Activities register a Handler, and each notify method posts a Message whose what field is one of
 * the int codes below to every handler in the list. versionFound and syncProgressUpdate also
 * attach a Bundle string. Each Message is queued on its Handler's own looper, so the receiver
 * processes it on that handler's thread.
 */
package com.cynevan.selfregistrationvms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class Updater{
    /**
     * These are sent as Message.what, and receivers tell events apart by them, so the values must
     * stay distinct.
     */
    public static final int CONNECTION_TIMEOUT = 1,
            NO_NETWORK = 2,
            GENERIC_ERROR = 3,
            UPLOAD_TIMEOUT = 4,
            SYNC_DOWNLOADED = 5,
            SYNC_SUCCESS = 6,
            SYNC_PARSED = 7,
            SYNC_PROGRESS_UPDATE = 8,
            INVALID_CONFIG_CODE = 9,
            VERSION_FOUND = 10,
            IMAGE_SENT = 11,
            IMAGE_ERROR = 12;

    /**
     * Handlers registered here receive every broadcast; the list is protected, so subclasses or
     * same-package code can also change it directly.
     */
    protected static List<Handler> clients = new ArrayList<>();

    // this method registers the activity to be updated
    static void registerClient(Handler obs) {
        // The contains check keeps each handler in the list once, so it gets each broadcast only
        // once.
        if(!clients.contains(obs)) clients.add(obs);
    }

    // this method unregisters every registration of the given handler
    static void unregisterClient(Handler obsv) {
        // List.remove(Object) drops only the first match, so the loop repeats until no copy
        // remains, even if the list was changed directly.
        while(clients.contains(obsv))
            clients.remove(obsv);
    }

    // this method sends a message that can be read by the handlers of their respective class/activities
    public static void connectionTimeout() {
        for (Handler client: clients) {
            // Message.obtain(client, what) sets the target to this handler and reuses a pooled
            // Message; a new Message is obtained for every client because a sent Message cannot be
            // shared.
            client.sendMessage(Message.obtain(client,CONNECTION_TIMEOUT));
        }
    }

    public static void noNetwork() {
        for (Handler client: clients){
            client.sendMessage(Message.obtain(client,NO_NETWORK));
        }
    }

    public static void errorOccured() {
        for (Handler client: clients){
            client.sendMessage(Message.obtain(client,GENERIC_ERROR));
        }
    }

    public static void uploadTimeout() {
        for (Handler client: clients){
            client.sendMessage(Message.obtain(client,UPLOAD_TIMEOUT));
        }
    }

    public static void imageSent() {
        for (Handler client: clients){
            client.sendMessage(Message.obtain(client, IMAGE_SENT));
        }
    }

    public static void imageError() {
        for (Handler client: clients){
            client.sendMessage(Message.obtain(client, IMAGE_ERROR));
        }
    }

    public static void versionFound(String version) {
        for (Handler client: clients){
            // Receivers read the value with getData().getString("version").
            Message msg = Message.obtain(client,VERSION_FOUND);
            Bundle data = new Bundle();
            data.putString("version",version);
            msg.setData(data);
            client.sendMessage(msg);
        }
    }

    public static void syncDownloaded() {
        for (Handler client: clients){
            client.sendMessage(Message.obtain(client,SYNC_DOWNLOADED));
        }
    }

    public static void syncProgressUpdate(String val) {
        for (Handler client: clients){
            // The progress text travels under the "progress" key, in a new Bundle for each client.
            Message msg = Message.obtain(client,SYNC_PROGRESS_UPDATE);
            Bundle data = new Bundle();
            data.putString("progress",val);
            msg.setData(data);
            client.sendMessage(msg);
        }
    }

    public static void syncParsed() {
        for (Handler client: clients){
            client.sendMessage(Message.obtain(client,SYNC_PARSED));
        }
    }

    public static void syncSuccess() {
        for (Handler client: clients){
            client.sendMessage(Message.obtain(client,SYNC_SUCCESS));
        }
    }

    public static void invalidConfigCode() {
        for (Handler client: clients){
            client.sendMessage(Message.obtain(client,INVALID_CONFIG_CODE));
        }
    }
}
