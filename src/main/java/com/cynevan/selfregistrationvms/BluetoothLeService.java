/*
 * A bound Android service that keeps BLE GATT connections to several devices, keyed by address
 * string, and turns their callbacks into broadcast intents. A client binds through LocalBinder,
 * calls initialize() to get the adapter, then calls connectMany(address) for each device. Each
 * connection's callback broadcasts connect and disconnect events and starts service discovery 100
 * ms after connecting. It forwards each notified characteristic value as ACTION_DATA_AVAILABLE
 * with the address and raw bytes. Methods without an address parameter act on the most recently
 * connected address, while write(address, ...) can reach any stored connection, and unbinding
 * closes them all.
 */
package com.cynevan.selfregistrationvms;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.ArrayMap;
import android.util.Log;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
    private final static String TAG = "ycm";

    private BluetoothManager mBluetoothManager;//蓝牙管理
    private BluetoothAdapter mBluetoothAdapter;//适配器
    private String mBluetoothDeviceAddress;//地址

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, which for
     * a Service is the main thread, so delayed service discovery runs there rather than on the
     * Bluetooth binder thread.
     */
    private Handler handler = new Handler();

    /**
     * One GATT proxy per device address; connectMany replaces an existing entry, and
     * removeAddress, close and closeAll take entries out.
     */
    private ArrayMap<String, BluetoothGatt> gattMap = new ArrayMap<>();

    /**
     * Optional listener told when a descriptor write succeeds; it may stay null, and it is checked
     * before use.
     */
    private BluetoothLeService.Callback callback;

    public interface Callback{
        void onNotifySuceesee();
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Connect, disconnect and services-discovered broadcasts carry an "address" extra, data
     * broadcasts carry a Bundle with "address" and "data", and write-success and notify-success
     * broadcasts carry no extras.
     */
    public static final String ACTION_GATT_CONNECTED = "JUMPER_ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "JUMPER_ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "JUMPER_ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "JUMPER_ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_NOTIFY_SUCCESS = "JUMPER_ACTION_GATT_NOTIFY_SUCCESS";
    public static final String ACTION_GATT_CLOSE_BLE = "JUMPER_ACTION_GATT_CLOSE_BLE";
    public static final String ACTION_GATT_WRITE_SUCCESS = "JUMPER_ACTION_GATT_WRITE_SUCCESS";
    public final static String EXTRA_DATA = "com.jumper.tenstherapy.ble.oxygen.EXTRA_DATA";
    public final static String EXTRA_maibo = "maibo";
    public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("CDEACB81-5235-4C07-8846-93A37EE6B86D");

    private static final int STATE_DISCONNECTED = 0;//连接状态
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;



    /**
     * A single value shared by all connections, so it reflects whichever device reported last, not
     * any one device.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; masking with 0xFF stops sign
     * extension, so byte -1 becomes 255, giving 255>>>4=15 and 255&15=15, which is "FF" rather
     * than a negative index.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_ARRAY[v >>> 4];
            hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * An odd-length string gets a leading zero, so "ABC" becomes "0ABC" and then {0x0A, 0xBC}; the
     * cast wraps values above 0x7F, so "BC"=188 becomes -68, and a non-hex character makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static byte[] hexToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] byteArray = new byte[hex.length() / 2];
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
        }
        return byteArray;
    }

    //BluetoothGatt是一个代理类，对于交互的函数都在该代理类中，从机连接，服务发现，断开连接等
    class MyBluetoothGattCallback extends BluetoothGattCallback {
        /**
         * The address is captured per connection so that each broadcast names the device the event
         * came from.
         */
        private String mAdress;

        MyBluetoothGattCallback(String address) {
            mAdress = address;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status,
                                            int newState) {
            String intentAction;
            Log.e("ycm", "----------------------status" + status);
            // Only fully connected and fully disconnected states are handled; connecting and
            // disconnecting transitions are ignored apart from the status log.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(mAdress, intentAction);
                //回掉发现服务
                handler.postDelayed(() -> {
                    if (gatt == null) {
                        return;
                    }
                    gatt.discoverServices();
                }, 100);

                //代理在连接状态通知连接成功 并回掉发现广播
                Log.e("ycm", "Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The map entry is kept on disconnect, and because the connection was opened with
                // autoConnect true, Android keeps trying to reconnect until that GATT object is
                // closed.
                mConnectionState = STATE_DISCONNECTED;
                Log.e(TAG, "Disconnected from GATT server.");
                broadcastUpdate(mAdress, ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Clients should wait for this broadcast before calling getSupportedGattServices,
            // since the service list is filled in by discovery.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(mAdress, ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The broadcast has no address, so a receiver cannot tell which connected device
            // finished the write.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_GATT_WRITE_SUCCESS);
                sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt mBluetoothGatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.e("ycm", "----------------" + characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt mBluetoothGatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications and indications arrive here once setCharacteristicNotification has
            // enabled them, and are forwarded with the sending device's address.
            broadcastUpdate(mAdress, ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Within this class only setCharacteristicNotification writes descriptors, so this
            // fires after notifications are switched either on or off. The callback runs first,
            // then the broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (callback != null) {
                    callback.onNotifySuceesee();
                }
                Intent intent = new Intent(ACTION_GATT_NOTIFY_SUCCESS);
                sendBroadcast(intent);
            }
        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

        }
    }

    private void broadcastUpdate(String adress, final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("address", adress);
        sendBroadcast(intent);
    }

    /**
     * The value is read from the characteristic at callback time and sent as raw bytes under
     * "data"; the hex form is only logged.
     */
    private void broadcastUpdate(String address, final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        Log.e("ycm", "----------------返回的数据 " + bytesToHex(characteristic.getValue()));
        Log.e("ycm", "----------------address " + address);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putByteArray("data", data);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }


    /**
     * Lets clients in the same process reach the service object directly after binding.
     */
    class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly. Here all connections are closed
        // when the UI is disconnected from the Service.
        Log.e("ycm", "Ble_close-------------------");
        //when service stop should close bt service
        closeAll();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /*
    初始化服务
     */
    public boolean initialize() {
        // The manager is cached after the first successful call, but the adapter is fetched again
        // on every call; false means the device offers no Bluetooth manager or adapter.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Resolves the default device, which is the last address passed to connectMany, and returns
     * null before any connection or after close removed that address.
     */
    private BluetoothGatt getBluetoothGatt() {
        if (!gattMap.containsKey(mBluetoothDeviceAddress)) {
            return null;
        }
        return gattMap.get(mBluetoothDeviceAddress);

    }

    private BluetoothGatt getBluetoothGatt(String address) {
        if (!gattMap.containsKey(address)) {
            return null;
        }
        return gattMap.get(address);
    }

    /**
     * Returns the live map itself, so changes a caller makes act on the service's own connections.
     */
    public ArrayMap<String, BluetoothGatt> getGattMap() {
        return gattMap;
    }

    //删除其中一个连接对象
    public void removeAddress(String address) {
        // Disconnects, releases and forgets one device; an unknown address does nothing.
        if (gattMap.containsKey(address)) {
            gattMap.get(address).disconnect();
            gattMap.get(address).close();
            gattMap.remove(address);
        }
    }

    public boolean connectMany(final String address) {
        Log.e("ycm", "正在连接蓝牙-----------  " + address);
        if (mBluetoothAdapter == null || address == null) {//检查蓝牙适配器和地址是否存在
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address string, so a bad
        // address fails here rather than returning false.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG, "没有设备");
            return false;
        }
        // 连接GATT通信,设备是设备，true表示如果设备和手机断开了，自动重连，后面的BluetoothGattCallback对象是监听连接状态的回调
        BluetoothGatt bluetoothGatt = device.connectGatt(this, true, new MyBluetoothGattCallback(address));
        // A connection already kept for this address is closed and replaced by the new one.
        if (gattMap.containsKey(address)) {
            // The older GATT object for the same address is closed before being overwritten, so
            // its resources are released and its callback stops.
            gattMap.get(address).close();
        }
        gattMap.put(address, bluetoothGatt);
        Log.e(TAG, "连接成功到新设备：" + address);
        // The newest address becomes the default target for every method that takes no address.
        mBluetoothDeviceAddress = address;//公共地址到了赋值
        mConnectionState = STATE_CONNECTING;
        // True only means the connection request was queued; the actual connection is reported
        // later by ACTION_GATT_CONNECTED.
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Affects only the default device; the GATT object stays in the map, so a later connect on
        // it or a close is still possible.
        if (mBluetoothAdapter == null || getBluetoothGatt() == null) {
            return;
        }
        getBluetoothGatt().disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void closeAll() {
        // Each stored connection is closed without a prior disconnect, which also ends any pending
        // autoConnect attempt.
        int size = gattMap.size();
        for (int i = 0; i < size; i++) {
            BluetoothGatt bluetoothGatt = gattMap.valueAt(i);
            if (bluetoothGatt != null)
                bluetoothGatt.close();
        }
        gattMap.clear();
        gattMap = null;
    }

    public void close() {
        // Only the default device is closed and removed; the default address remains set, so
        // single-device calls return early until connectMany is called again.
        if (getBluetoothGatt() == null) {
            return;
        }
        getBluetoothGatt().close();//关闭连接
        gattMap.remove(mBluetoothDeviceAddress);
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */


    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The result comes back through onCharacteristicRead, which only logs it and broadcasts
        // nothing.
        if (mBluetoothAdapter == null || getBluetoothGatt() == null) {
            return;
        }
        getBluetoothGatt().readCharacteristic(characteristic);
    }

    //多个连接中写数据的方法
    public Boolean write(String address, BluetoothGattCharacteristic characteristic, byte[] data) {
        // Targets a specific device, so it works for any connection in the map, not just the
        // default one.
        BluetoothGatt bluetoothGatt = getBluetoothGatt(address);
        if (bluetoothGatt == null) {
            return false;
        }
        if (null == characteristic) {
            return false;
        }
        // The write type already set on the characteristic object is kept, so if
        // writeWithNoResponse was used on the same object before, this write also goes without a
        // response.
        characteristic.setValue(data);//写数据说明我的定义的从机字节数
        bluetoothGatt = getBluetoothGatt(address);
        if (bluetoothGatt == null) {
            return false;
        }
        // Returns whether the stack accepted the request; completion arrives as
        // ACTION_GATT_WRITE_SUCCESS.
        return bluetoothGatt.writeCharacteristic(characteristic);//这里就开始写

    }

    //单个地址连接写数据的方法
    public Boolean write(BluetoothGattCharacteristic characteristic, byte[] data) {
        // Same as the addressed write, but aimed at the default device.
        BluetoothGatt bluetoothGatt = getBluetoothGatt();
        if (bluetoothGatt == null) {
            return false;
        }
        if (null == characteristic) {
            return false;
        }
        characteristic.setValue(data);//写数据说明我的定义的从机字节数
        return getBluetoothGatt().writeCharacteristic(characteristic);//这里就开始写
    }


    /**
     * 启动或禁用服务端特征数据，主要是特征改变事件
     *
     * @param characteristic The characteristic on which to enable notification.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic
                                                      characteristic, boolean enabled) {
        // Notifications need two steps: enable them locally on the GATT object, then write the
        // configuration descriptor so the peripheral starts sending.
        if (mBluetoothAdapter == null || getBluetoothGatt() == null) {
            Log.d(TAG, "BluetoothAdapter为空");
            return;
        }
        if (characteristic == null) {
            return;
        }
        if (getBluetoothGatt() != null) {
            getBluetoothGatt().setCharacteristicNotification(characteristic, enabled);
        }

        //监听
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor((UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")));
        // 0x2902 is the standard Client Characteristic Configuration Descriptor. Without it only
        // the local setting changes, no onDescriptorWrite follows, and the callback and
        // ACTION_GATT_NOTIFY_SUCCESS never arrive.
        if (descriptor != null) {
            //开启或关闭特征通知
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            getBluetoothGatt().writeDescriptor(descriptor);//写描述符
            return;
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when there is no default device, and an empty list before discovery has
        // finished.
        if (getBluetoothGatt() == null) return null;
        return getBluetoothGatt().getServices();//返回指定设备指定服务的集合
    }

    public Boolean writeWithNoResponse(BluetoothGattCharacteristic characteristic, byte[] data) {
        BluetoothGatt bluetoothGatt = getBluetoothGatt();
        if (bluetoothGatt == null) {
            return false;
        }
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);//设置数据
        // The write type is stored on the characteristic object and stays after this call, so
        // later writes with the same object are also unacknowledged.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);//设置类型
        return getBluetoothGatt().writeCharacteristic(characteristic);//这里就开始写

    }

    //设置回调
    public void setCallback(BluetoothLeService.Callback mCallback) {
        // Replaces any previous listener; passing null turns off the notify-success callback while
        // the broadcast still goes out.
        this.callback = mCallback;
    }

}
