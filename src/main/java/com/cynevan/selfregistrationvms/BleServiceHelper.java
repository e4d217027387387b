/*
 * Gives one shared instance that holds an optional UUID and builds the IntentFilter that
 * BleService.registerReceiver uses for broadcast actions.
 */
package com.cynevan.selfregistrationvms;

import android.content.IntentFilter;

import java.util.UUID;

public class BleServiceHelper
{
    private UUID uuid_heart_rate_measurement;
    private static BleServiceHelper instance;

    private BleServiceHelper()
    {
    }

    /**
     * Created lazily on the first call.
     */
    public static BleServiceHelper getInstance()
    {
        if (instance == null)
        {
            instance = new BleServiceHelper();
        }

        return instance;
    }

    public UUID getUuid_heart_rate_measurement()
    {
        return uuid_heart_rate_measurement;
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed string.
     */
    public void setUuid_heart_rate_measurement(String str_uuid)
    {
        uuid_heart_rate_measurement = UUID.fromString(str_uuid);
    }

    /**
     * Builds a new filter on each call; a receiver registered with it gets only these eight
     * actions.
     */
    public IntentFilter makeGattUpdateIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("JUMPER_ACTION_GATT_CONNECTED");
        intentFilter.addAction("JUMPER_ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("JUMPER_ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("JUMPER_ACTION_DATA_AVAILABLE");
        intentFilter.addAction("JUMPER_ACTION_GATT_WRITE_SUCCESS");
        intentFilter.addAction("JUMPER_ACTION_GATT_NOTIFY_SUCCESS");
        intentFilter.addAction("JUMPER_ACTION_GATT_CLOSE_BLE");
        intentFilter.addAction("UPDATE UNIT");
        return intentFilter;
    }
}
