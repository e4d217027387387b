/*
 * Receives Bluetooth LE scan results and hands each one to a BleService through a single shared
 * callback instance. getInstance binds the service only on the first call; later calls return the
 * same object with that first service until destory clears the static, after which the next call
 * binds the service it is given. Each result records the device in the service's scannedDeviceMap
 * and is passed to mLeCallBack.onLeScan with its signal strength and raw scan record. Batch
 * results and scan failures are only logged.
 */
package com.cynevan.selfregistrationvms;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyScanCallback extends ScanCallback {

    private static MyScanCallback instance;
    private BleService bleService;

    private MyScanCallback(BleService bleService) {
        this.bleService = bleService;
    }

    public static MyScanCallback getInstance(BleService bleService) {
        if (instance == null) {
            instance = new MyScanCallback(bleService);
        }
        return instance;
    }

    void destory() {
        instance = null;
    }

    @Override
    public void onScanResult(int callbackType,ScanResult result) {
        BluetoothDevice bleDevice = result.getDevice();
        // Only the first BluetoothDevice seen for each address is kept in scannedDeviceMap.
        if(!bleService.scannedDeviceMap.containsKey(bleDevice.getAddress())) {
            bleService.scannedDeviceMap.put(bleDevice.getAddress(), bleDevice);
        }
        int rssi = result.getRssi();
        // The platform may deliver a result without a scan record.
        byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        if (bleDevice.getName() != null) {
            Log.i("Ble.callback", "----------------------Scan get\uff1a " + bleDevice.getName());
        }
        // Call Android 4.3 Callback
        bleService.mLeCallBack.onLeScan(bleDevice, rssi, scanRecord);
    }


    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        Log.i("Ble.callback", "result2-----> " + new Gson().toJson(results));
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.i("Ble.callback", "errorCode: " + errorCode);
    }
}
