/*
 * Test helpers that play the part of "Security Tag" devices and of the system around
 * BluetoothService. They enable the adapter, push scan results to the scanner's registered
 * callbacks, answer the latest GATT connection with alert and battery services, and run the
 * service's started intents. idle advances the main looper, so delayed work posted by the service
 * runs there.
 */
package com.elnetia.elnetia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.service.BluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

/**
 * Robolectric's Bluetooth shadows driven as "Security Tag" devices would, and the service run as
 * the system would run it for the intents the app starts.
 */
public class Tags {
    /**
     * Device name reported by scan; tests pass it so the scan result looks like a tag.
     */
    public static final String NAME = "Security Tag";

    public static BluetoothAdapter adapter() {
        // The adapter is reached through the BluetoothManager of the test application.
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static void enableBluetooth() {
        shadowOf(adapter()).setEnabled(true);
    }

    /**
     * Runs the intent that the app started last through the service, creating it on first use.
     */
    public static ServiceController<BluetoothService> runStartedService(ServiceController<BluetoothService> service) {
        // Takes the next service intent the app started, so each call consumes one startService.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            // The first call builds and creates the service before delivering the command, as the
            // system would; later calls reuse the same instance.
            return Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
        }
        return service.withIntent(intent).startCommand(0, 1);
    }

    public static BluetoothDevice scan(String address, String name, int rssi) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Every scan callback registered at this moment receives the result; when no scan is
        // running, none does, and the device is still returned.
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // The result has no scan record and a timestamp of 0; only the device and the RSSI
            // carry information.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0L));
        }
        return device;
    }

    public static BluetoothGatt lastGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is the latest connectGatt; with none, get(-1) throws
        // IndexOutOfBoundsException.
        return gatts.get(gatts.size() - 1);
    }

    /**
     * The tag answers the connection asked by the service, then the service discovery that the
     * connection started, with its alert and battery services.
     */
    public static BluetoothGatt acceptConnection(BluetoothDevice device, int alertProperties, int batteryLevel) {
        BluetoothGatt gatt = lastGatt(device);
        BluetoothGattService alert = new BluetoothGattService(BlueToothHelper.UUID_AlertService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The caller picks the alert properties, so a test can give PROPERTY_READ alone to make
        // ring writes fail.
        alert.addCharacteristic(new BluetoothGattCharacteristic(BlueToothHelper.UUID_AlertCharacteristic, alertProperties, 0));
        BluetoothGattService battery = new BluetoothGattService(BlueToothHelper.UUID_BatteryService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BlueToothHelper.UUID_BatteryCharacteristic,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor lets the service enable battery notifications.
        level.addDescriptor(new BluetoothGattDescriptor(BlueToothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        // The level is stored as a single byte, so 75 is held as 75 and values above 127 wrap to
        // negative bytes.
        level.setValue(new byte[]{(byte) batteryLevel});
        battery.addCharacteristic(level);
        shadowOf(gatt).notifyConnection(device.getAddress());
        // Both services are added before discoverServices so that the discovery reports them.
        shadowOf(gatt).addDiscoverableService(alert);
        shadowOf(gatt).addDiscoverableService(battery);
        gatt.discoverServices();
        return gatt;
    }

    public static void idle(long millis) {
        // Runs every task on the main looper that falls due within the given milliseconds,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
