/*
 * Wraps the Bluetooth adapter of the given Activity to run a repeating LE scan on the supplied
 * Handler, connect devices through a bound BluetoothLeService, and send writes to them.
 * scanLeDevice(true) posts startRun, which starts a scan window and schedules stopRuan; stopRuan
 * stops that window and posts startRun again, so scanning cycles until stopLeScan removes both
 * runnables. write(address, ...) needs a connected device and a known write characteristic;
 * otherwise, for an address seen in a scan, it calls startService, which binds the service and
 * then connects through connectDevice. displayGattServices fills writeMap and notifyMap from the
 * GATT of mDevice, so writes to a device only go out after it has run. mDevice, the last device
 * passed to startService, is the key for the GATT lookup and both characteristic maps.
 */
package com.cynevan.selfregistrationvms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class BleService
{

    /**
     * Built once by showOpenBle and reused on later calls.
     */
    private  AlertDialog alertDialog;
    private OnCloseBleListener closeBleListener;
    private MyServiceConnection mServiceConnection;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Last device handed to startService; connectDevice, getBluetoothGatt, getNotifyGattChara and
     * displayGattServices all key by its address.
     */
    private BluetoothDevice    mDevice;
    /**
     * True from a successful bindService until stopService, so startService never binds twice
     * while a binding is pending.
     */
    private boolean isBindServise;
    private LeServiceCallBack mLeServiceCallBack;
    LeCallBack mLeCallBack;
    /**
     * Scanned devices keyed by address; write uses it to start a connection to a device that is
     * not connected yet.
     */
    Map<String, BluetoothDevice> scannedDeviceMap = new HashMap<>();
    /**
     * Length of each scan window in milliseconds on Android 7.0 and later; older versions use a
     * fixed 6000.
     */
    private int mScanTime = 10000;

    /**
     * One scan window: starts the scan, then schedules stopRuan, which posts this runnable again.
     */
    private Runnable startRun = new Runnable()
    {
        @Override
        @SuppressLint("NewApi")
        public void run()
        {
            Log.i("huan","---------------开启蓝牙扫描");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                //7.0 扫描蓝牙的?
                // The scanner is null while Bluetooth is off; the cycle goes on and scans again once
                // it is back on.
                if (getBluetoothAdapter().getBluetoothLeScanner() != null)
                    getBluetoothAdapter().getBluetoothLeScanner().startScan(MyScanCallback.getInstance(BleService.this));
                mHandler.postDelayed(stopRuan, mScanTime);
            } else {
                //6.0一下
                getBluetoothAdapter().startLeScan(mLeScanCallback);
                mHandler.postDelayed(stopRuan, 6000);
            }
        }
    };

    /**
     * Ends the current window and posts startRun at once, so a new window starts with no gap; only
     * stopLeScan breaks the loop.
     */
    private  Runnable stopRuan = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            Log.i("BLE.BleService", "停止扫描");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                //7.0
                if (getBluetoothAdapter().getBluetoothLeScanner() != null)
                    getBluetoothAdapter().getBluetoothLeScanner().stopScan(MyScanCallback.getInstance(BleService.this));
            } else {
                getBluetoothAdapter().stopLeScan(mLeScanCallback);
            }
            mHandler.post(startRun);
        };
    };

    /**
     * Scan callback for versions before 7.0; mLeCallBack has no null check here, so it has to be
     * set before scanning starts on those versions.
     */
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            Log.i("huan","----------------------LeScan扫到： "+device.getName());
            mLeCallBack.onLeScan(device, rssi, scanRecord);
            // Keeps the first BluetoothDevice object seen for each address.
            if (!scannedDeviceMap.containsKey(device.getAddress())) {
                scannedDeviceMap.put(device.getAddress(), device);
            }
        }
    };

    /**
     * Clears scan results and, on 7.0 and later, the shared scan callback; it does not stop the
     * scan loop, which scanLeDevice(false) does.
     */
    public void destory() {
        scannedDeviceMap.clear();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            MyScanCallback.getInstance(BleService.this).destory();
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

     /**
      * Null when the device has no Bluetooth adapter; the constructor only logs that case.
      */
     private final BluetoothAdapter mBluetoothAdapter;
     private Activity               mActivity;
     /**
      * Every runnable of the scan cycle and the dialog delay runs through this Handler.
      */
     private Handler                mHandler;
    //存放写特征值的集合
    private Map<String, BluetoothGattCharacteristic> writeMap  = new HashMap<>();
    //存放通知的特征值的集合
    private Map<String, BluetoothGattCharacteristic> notifyMap = new HashMap<>();
    // 存放连接的设备的集合
    private Map<String, BluetoothDevice>             deviceMap = new HashMap<>();

     /**
      * Gets the adapter from the Activity's BluetoothManager; the Activity is later used for
      * dialogs, binding and receivers.
      */
     @SuppressLint("NewApi")
     BleService(Activity activity, Handler handler)
     {
           mActivity = activity;
           mHandler = handler;

           final BluetoothManager bluetoothManager =
                   (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
           mBluetoothAdapter = bluetoothManager.getAdapter();

           if (mBluetoothAdapter == null)
           {
               Log.e("Ble.BleService", "mBluetoothAdapter not support");
           }
     }

    /**
     *  扫描到的蓝牙的回调
     */
    void setLeCallBack(LeCallBack leCallBack)
    {
        mLeCallBack = leCallBack;
    }

    /**
     *  关闭蓝牙对话框选择否的回调
     */
    void setOnCloseBleListener(OnCloseBleListener onCloseBleListener)
    {
        closeBleListener = onCloseBleListener;
    }

    boolean isEnabled()
    {
        return mBluetoothAdapter.isEnabled();
    }

     /**
      * Does nothing if the dialog was never built.
      */
     void dissmissBleDialog() {
         if (alertDialog != null) {
             alertDialog.dismiss();
         }
     }

    /**
     * Not cancelable, so it closes only through a button: Ok opens the system Bluetooth settings,
     * No notifies closeBleListener first.
     */
    private void showOpenBle()
    {
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("Please open the bluetooth.");
            builder.setPositiveButton("Ok", (dialog, which) -> {
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                mActivity.startActivity(intent);
            });

            builder.setNegativeButton("No", (dialog, which) -> {
                if (closeBleListener != null) {
                    closeBleListener.close();
                }
                dialog.dismiss();
            });

            builder.setCancelable(false);
            alertDialog = builder.create();
        }
        alertDialog.show();
    }

    /**
     * Shows the dialog 100 ms later on the Handler.
     */
    void showBleDialog() {
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showOpenBle();
            }

        }, 100);
    }

    /**
     * Makes scanLeDevice idempotent: a second enable would otherwise post another startRun and run
     * two interleaved scan loops.
     */
    private boolean mScanning;
    void scanLeDevice(final boolean enable)
    {
        if (enable) {
            if (mScanning) {
                return;
            }
            mScanning = true;
            startLeScan();
        } else {
            if (!mScanning) {
                return;
            }
            mScanning = false;
            stopLeScan();
        }
    }

    /**
     * Posts instead of running, so the first window starts on the Handler's thread like the later
     * ones.
     */
    @SuppressLint("NewApi")
    private void startLeScan()
    {
       mHandler.post(startRun);
    }

    /**
     * The loop may be in either phase, so both pending runnables are removed; otherwise a queued
     * startRun or stopRuan would restart scanning.
     */
    @SuppressLint("NewApi")
    private void stopLeScan()
    {
        Log.i("BLE.BleService","关闭扫描定时器");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (getBluetoothAdapter().getBluetoothLeScanner() != null)
                getBluetoothAdapter().getBluetoothLeScanner().stopScan(MyScanCallback.getInstance(BleService.this));
        } else {
            if(mLeScanCallback != null) getBluetoothAdapter().stopLeScan(mLeScanCallback);
        }

        mHandler.removeCallbacks(stopRuan);
        mHandler.removeCallbacks(startRun);
    }

    /**
     * A null receiver is ignored; the filter comes from BleServiceHelper.
     */
    void registerReceiver(BroadcastReceiver receiver)
    {
        if(receiver != null)
        mActivity.registerReceiver(receiver, BleServiceHelper.getInstance().makeGattUpdateIntentFilter());
    }

    public void unRegisterReceiver(BroadcastReceiver receiver)
    {
        if(receiver != null)
        mActivity.unregisterReceiver(receiver);
    }

    void setmLeServiceCallBack(LeServiceCallBack leServiceCallBack)
    {
        mLeServiceCallBack = leServiceCallBack;
    }

    public void stopService()
    {
        // Unbinds only when bindService reported success. The unbound service closes every
        // connection, so the next startService binds and connects again.
        if (isBindServise)
        {
            mActivity.unbindService(mServiceConnection);
            isBindServise = false;
            // Clearing the service makes the next startService take the binding path.
            mBluetoothLeService = null;
            deviceMap.clear();
        }
    }

    /**
     * Three cases: service bound, connect now; binding pending, wait; neither, bind. Example:
     * calls with A then B before the service connects: B returns early, mDevice is B, and
     * onServiceConnected connects B only.
     */
    void startService(BluetoothDevice device)
    {
        mDevice = device;
        if (mBluetoothLeService != null)
        {
            connectDevice();
            return;
        }
        // A binding is still pending; onServiceConnected then connects mDevice.
        if (isBindServise)
        {
            return;
        }
        Intent gattServiceIntent = new Intent(mActivity, BluetoothLeService.class);
        // The address is stored in the connection, but onServiceConnected connects whatever
        // mDevice is when it fires.
        mServiceConnection = new MyServiceConnection(mDevice.getAddress());
        isBindServise = mActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * deviceMap marks an address as requested before the connection result is known, so repeated
     * calls for it skip connectMany until removeDevice or stopService drops it.
     */
    private void connectDevice()
    {
        if (deviceMap.containsKey(mDevice.getAddress()))
        {
            return;
        }
        deviceMap.put(mDevice.getAddress(), mDevice);
        Log.i("BLE.BleService","正在连接蓝牙-----------  "+mDevice.getName());
        mBluetoothLeService.connectMany(mDevice.getAddress());
    }

    /**
     *  断开蓝牙设备连接
     */
    public void dissConnectDevice()
    {
        if (deviceMap.size() > 0) {
            Iterator<String> iterator = deviceMap.keySet().iterator();
            while (iterator.hasNext()) {
                String address = iterator.next();
                removeDevice(address);
                break;
            }
        }
    }

    /**
     * Passes straight to the service, so the service has to be bound; the same holds for
     * writeWithNoRespose.
     */
    public boolean write(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] commond)
    {
        return  mBluetoothLeService.write(bluetoothGattCharacteristic, commond);
    }

    public boolean writeWithNoRespose(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] commond)
    {
        return  mBluetoothLeService.writeWithNoResponse(bluetoothGattCharacteristic, commond);
    }

    /**
     *   移除连接的蓝牙设备
     */
    private void removeDevice(String address)
    {
        if (writeMap.containsKey(address))
        {
            writeMap.remove(address);
        }
        if (notifyMap.containsKey(address))
        {
            notifyMap.remove(address);
        }
        if (deviceMap.containsKey(address))
        {
            deviceMap.remove(address);
        }
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.removeAddress(address);
        }
    }

    /**
     *   获取写特征值
     */
    private BluetoothGattCharacteristic getWriteGattChara(BluetoothDevice device)
    {
        if (device == null)
        {
            return null;
        }
        return writeMap.get(device.getAddress());
    }

    /**
     *   获取通知特征值
     */
    private BluetoothGattCharacteristic getNotifyGattChara()
    {
        return notifyMap.get(mDevice.getAddress());
    }

    /**
     *   获取设备
     */
    private BluetoothDevice getDevice(String address)
    {
        return deviceMap.get(address);
    }



    /**
     *   获取gatt
     */
    private BluetoothGatt getBluetoothGatt()
    {
        if (mBluetoothLeService == null)
        {
            return null;
        }
        if (mBluetoothLeService.getGattMap() == null)
        {
            return null;
        }
        return mBluetoothLeService.getGattMap().get(mDevice.getAddress());
    }



    /**
     * Call once services are discovered for mDevice; with no GATT yet it does nothing.
     */
    public void displayGattServices()
    {
        Log.i("BLE.BleService", "displayGattService----"+getBluetoothGatt());
        if(getBluetoothGatt()!=null) {
            displayGattServices(getBluetoothGatt().getServices());
        }
    }

    public interface OngetBluetoothGattCallBack
    {
        void get(BluetoothGatt BluetoothGatt);
    }

    /**
     * Writes a hex string, converted by hexToByteArray. If the device is not connected or has no
     * write characteristic yet, a scanned address is connected instead and this data is not sent;
     * e.g. the first write to scanned X calls startService(X), and a write after
     * displayGattServices has run for X goes out.
     */
    public void write(String address, String s)
    {
        BluetoothDevice device = getDevice(address);
        BluetoothGattCharacteristic ch = getWriteGattChara(device);
        if (device != null && ch != null)
        {
            boolean isSuccess =  mBluetoothLeService.write(device.getAddress(), ch, BluetoothLeService.hexToByteArray(s));
            Log.i("BLE.BleService", address +"  "+s +"-----写入成功?："+isSuccess);
        }
        else
        {
            if(scannedDeviceMap.containsKey(address)) {
                BluetoothDevice dv = scannedDeviceMap.get(address);
                if (null != dv) {
                    startService(dv);
                }
            }
        }
    }

    /**
     * Same flow as the String overload, but with raw bytes, which are logged as hex.
     */
    public void write(String address, byte[] data)
    {
        BluetoothDevice device = getDevice(address);
        BluetoothGattCharacteristic ch = getWriteGattChara(device);

        if (device != null && ch != null)
        {
            boolean isSuccess =  mBluetoothLeService.write(device.getAddress(), ch, data );
            Log.i("BLE.BleService",address +"  "+DataTool.byte2HexStr(data) +"-----写入成功?："+isSuccess);
        } else {
            if (scannedDeviceMap.containsKey(address)) {
                BluetoothDevice dv = scannedDeviceMap.get(address);
                if (null != dv) {
                    startService(dv);
                }
            }
        }
    }

    /**
     * Only the service with this UUID is read; UUID.toString gives lowercase, so the exact match
     * works. Its notify and write characteristics are stored under mDevice's address, and
     * notifications on the notify one are then enabled through the service.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices)
    {
        if (gattServices == null) {
            return;
        }

        for (BluetoothGattService gattService : gattServices)
        {
            if ( !TextUtils.equals("6e400001-b5a3-f393-e0a9-e50e24dcca9e", gattService.getUuid().toString()))
            {
                continue;
            }
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic characteristic : characteristics)
            {
                String uuid = characteristic.getUuid().toString();

                // 通知的特征
                if (uuid.equalsIgnoreCase("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))
                {
                    notifyMap.put(mDevice.getAddress(), characteristic);
                }
                // 写入的特征
                if (uuid.equalsIgnoreCase("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))
                {
                    writeMap.put(mDevice.getAddress(), characteristic);
                }
            }
        }
        // 启动时就通知
        mBluetoothLeService.setCharacteristicNotification(getNotifyGattChara(), true);
    }

    /**
     * Receives each raw scan result on the pre-7.0 scan path.
     */
    public interface LeCallBack
    {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    /**
     * Called after the bound service initializes, before the pending device is connected.
     */
    public interface LeServiceCallBack
    {
        void onMyServiceConnected(BluetoothLeService bluetoothLeService);
    }

    public class MyServiceConnection implements ServiceConnection
    {
        String address;

        MyServiceConnection(String address)
        {
            this.address = address;
        }

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder)
        {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // If initialize fails, neither the callback nor the connect runs, but
            // mBluetoothLeService stays set, so a later startService connects directly.
            if (!mBluetoothLeService.initialize())
            {
                return;
            }
            if (mLeServiceCallBack != null)
            {
                mLeServiceCallBack.onMyServiceConnected(mBluetoothLeService);
            }
            Log.i("BLE.BleService","------------------MyServiceConnection");
            connectDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // The binding stays, and Android calls onServiceConnected again once the service is
            // back, so the next startService waits for that instead of binding again.
            mBluetoothLeService = null;
        }
    }

    /**
     * Called when the user picks No in the open-Bluetooth dialog.
     */
    public interface OnCloseBleListener
    {
        void close();
    }
}
