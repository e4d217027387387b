/*
 * Drives the visitor entry form's Bluetooth thermometer flow under Robolectric: the form scans,
 * connects to the found device, discovers a service the test builds by hand, and turns notified
 * packets into a temperature, an alert or a written reply. setUp syncs a location, enables the BLE
 * adapter and routes the form's bind of BluetoothLeService to a real service instance, so
 * form.mBluetoothLeService and its GATT map can be inspected. connectThermometer must run before
 * reading, because it stores the notify characteristic in a field that reading then fills. The
 * tests also cover the adapter going off and on, and the release of scanning and the service
 * binding when the form is left.
 */
package com.cynevan.selfregistrationvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

import vms.VmsServer;

/** The thermometer is played by Robolectric's Bluetooth shadows: adapter, LE scanner, device, GATT. */
@RunWith(RobolectricTestRunner.class)
public class BleThermometerTest {

    /**
     * The address the remote device is created with; connectThermometer looks up the device's GATT
     * in the service's map under this key.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private VmsServer server;
    private BluetoothAdapter adapter;
    /**
     * Kept so tearDown can destroy the activity unless a test has already done so.
     */
    private ActivityController<Activity_Visitor_Entry_Form> controller;
    private Activity_Visitor_Entry_Form form;
    /**
     * The notify characteristic built in connectThermometer; reading sets its value and passes it
     * to the GATT callback, so it is null until a connection has been set up.
     */
    private BluetoothGattCharacteristic notify;

    @Before
    public void setUp() throws Exception {
        server = Kiosk.device();
        Kiosk.sync("ACME01");
        // BLE support and an enabled adapter are set before the form is built at the end of this
        // method, so they are in place when the form starts searching.
        shadowOf(Kiosk.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = Kiosk.app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The host binds the app's own BluetoothLeService.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Makes a bindService call for BluetoothLeService receive this instance's binder, which is
        // how form.mBluetoothLeService becomes the object the tests inspect.
        shadowOf(Kiosk.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Kiosk.app(), BluetoothLeService.class), service.onBind(new Intent()));
        controller = Robolectric.buildActivity(Activity_Visitor_Entry_Form.class).setup();
        form = controller.get();
    }

    @After
    public void tearDown() {
        // alertCodesBluetoothOffOnAndLeaving destroys the form itself, so this guard skips a
        // second destroy.
        if (!form.isDestroyed()) controller.destroy();
        server.stop();
    }

    private String status() {
        return ((TextView) form.findViewById(R.id.visitor_entry_ble_status)).getText().toString();
    }

    /** Scans, finds and connects the thermometer, then discovers its services. */
    private ShadowBluetoothGatt connectThermometer() {
        // A scan callback exists only once the form shows its searching status, so the test waits
        // for that status before it delivers a result.
        Kiosk.idleUntil(() -> status().equals("** Searching BT Thermometer..."));
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Comper IR-FT90");
        // A short scan record and a signal strength of -50;
        // scanCycleOutlastsBluetoothOffAndAResultWithoutRecordConnects shows that a result with no
        // record also leads to connecting.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -50, 0);
        // Feeds the result to the first registered scan callback, as the scanner would; the status
        // asserted next is already set when this call returns.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(1, result);
        assertEquals("** BT Thermometer found, connecting...", status());
        // Connecting does not finish within the call, so the wait ends only once the service
        // exists and holds a GATT under the address.
        Kiosk.idleUntil(() -> form.mBluetoothLeService != null && form.mBluetoothLeService.getGattMap().containsKey(ADDRESS));

        BluetoothGatt gatt = form.mBluetoothLeService.getGattMap().get(ADDRESS);
        // The service and its write and notify characteristics are built by hand because the
        // shadow GATT discovers only what is added to it; the notify characteristic carries the
        // 0x2902 client characteristic configuration descriptor used to switch notifications on.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        // Lets the form's request to enable notifications on this characteristic succeed in the
        // shadow.
        shadowGatt.allowCharacteristicNotification(notify);

        // Reports the connection to the GATT callback; the connected status and then the
        // read-success status are awaited in the order the form shows them.
        shadowGatt.notifyConnection(ADDRESS);
        Kiosk.idleUntil(() -> status().equals("** BT Thermometer connected..."));
        Kiosk.idleUntil(() -> status().equals("** Read thermometer value success..."));
        // Once connected, the form has stopped scanning, so no scan callback is left registered.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        return shadowGatt;
    }

    private void reading(ShadowBluetoothGatt gatt, int kind) {
        // The packet starts with FE FD and ends with 0D 0A, like the reply checked below; only the
        // byte at index 10 (kind) changes between calls. The tests use 0x80 as a plain reading and
        // 0x81, 0x82 and 0x8B as alert codes, and 0x81 also fills in the value.
        notify.setValue(new byte[]{(byte) 0xFE, (byte) 0xFD, 26, 12, 17, 13, 45, 9, 0x0E, 0x74, (byte) kind, 0x0D, 0x0A});
        gatt.getGattCallback().onCharacteristicChanged(form.mBluetoothLeService.getGattMap().get(ADDRESS), notify);
        // Idling the main looper runs any work the callback posted before the assertions read the
        // form.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void readingFillsTheTemperatureAndIsAnswered() {
        ShadowBluetoothGatt gatt = connectThermometer();
        reading(gatt, 0x80);
        assertEquals("37.0", ((EditText) form.findViewById(R.id.visitor_entry_txt_temperature)).getText().toString());
        // The prefix check needs bytesToHex to give uppercase digits; 22 digits means an 11-byte
        // reply, framed like the incoming packet and ending in 5A just before 0D 0A.
        String written = BluetoothLeService.bytesToHex(gatt.getLatestWrittenBytes());
        assertTrue(written, written.startsWith("FEFD") && written.endsWith("5A0D0A") && written.length() == 22);
    }

    @Test
    public void scanCycleOutlastsBluetoothOffAndAResultWithoutRecordConnects() {
        Kiosk.idleUntil(() -> status().equals("** Searching BT Thermometer..."));
        // Off, with no BLE scanning in the background: the adapter has no scanner.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        // Eleven seconds of idle time with the adapter off lets the form's scan cycle run while no
        // scanner can be returned; the test passes only if that does not throw.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        shadowOf(adapter).setEnabled(true);
        // After the adapter is re-enabled, another eleven seconds lets the cycle register a fresh
        // scan callback, which the next lines use.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Comper IR-FT90");
        // A ScanResult with a null scan record must still lead to connecting.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(device, null, -50, 0));
        assertEquals("** BT Thermometer found, connecting...", status());
    }

    @Test
    public void alertCodesBluetoothOffOnAndLeaving() {
        ShadowBluetoothGatt gatt = connectThermometer();
        reading(gatt, 0x81);
        assertEquals("37.0", ((EditText) form.findViewById(R.id.visitor_entry_txt_temperature)).getText().toString());
        // Each alert code replaces the message of the latest dialog, so every message is checked
        // right after its reading.
        assertEquals("Battery low!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        reading(gatt, 0x82);
        assertEquals("The battery is dead!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        reading(gatt, 0x8B);
        assertEquals("Invalid memory size!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(adapter).setEnabled(false);
        // The adapter state is changed and the state-change broadcast is sent by hand; the status
        // and the open-bluetooth dialog are awaited together.
        Kiosk.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Kiosk.idleUntil(() -> status().equals("** Device bluetooth closed...")
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("Please open the bluetooth."));

        shadowOf(adapter).setEnabled(true);
        Kiosk.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Turning Bluetooth back on must restart scanning, which shows as a registered scan
        // callback.
        Kiosk.idleUntil(() -> status().equals("** Device bluetooth opened...")
                && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Leaving through onCancel and destroying the activity must stop scanning and unbind the
        // service connection set up in setUp.
        form.onCancel(null);
        controller.destroy();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertNotNull(shadowOf(Kiosk.app()).getUnboundServiceConnections().get(0));
    }
}
