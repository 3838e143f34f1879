/*
 * Robolectric tests that drive BluetoothService as the system and a tag would. Each test registers
 * a screen tag so the service is not stopped, and enables Bluetooth. connectedTag starts the
 * service with a forced scan, reports the tag in a scan, asks for a connection, and lets the tag
 * accept it with a battery level of 75. Tests then send command intents and advance the main
 * looper, mostly in 250 ms steps. They check broadcasts, bytes written on the latest GATT, and the
 * helper's state.
 */
package com.elnetia.elnetia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.elnetia.elnetia.Tags;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * The fake tag's device address, used both in scans and as the command extra.
     */
    static final String TAG = "00:11:22:33:44:01";
    /**
     * Bytes the tests expect on the alert characteristic: RING to start ringing and STOP to end
     * it.
     */
    static final byte[] RING = {0x01};
    static final byte[] STOP = {0x00};

    ElneTiaApplication app;
    ServiceController<BluetoothService> service;
    BluetoothDevice device;

    @Before
    public void setUp() {
        app = (ElneTiaApplication) RuntimeEnvironment.getApplication();
        // While "test" stays registered, the service is kept running for the whole test.
        app.registerForService("test");
        Tags.enableBluetooth();
    }

    /**
     * The service scans, the tag is found at rssi, and the service connects to it on request.
     */
    private BlueToothHelper connectedTag(int rssi, int alertProperties) {
        service = Robolectric.buildService(BluetoothService.class, command(BluetoothService.ACTION_FORCE_SCAN, true)).create().startCommand(0, 1);
        device = Tags.scan(TAG, Tags.NAME, rssi);
        send(command(BluetoothService.ACTION_CONNECT_DETECTED_DEVICE, TAG));
        Tags.acceptConnection(device, alertProperties, 75);
        return app.getBluetoothHelperFromAddress(TAG);
    }

    /**
     * The extra is keyed by the action name; a String[] or String is put as is, and any other
     * value, null included, becomes the flag true.
     */
    private static Intent command(String action, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothService.class);
        if (value instanceof String[]) {
            intent.putExtra(action, (String[]) value);
        } else if (value instanceof String) {
            intent.putExtra(action, (String) value);
        } else {
            intent.putExtra(action, true);
        }
        return intent;
    }

    private void send(Intent intent) {
        // Later commands reach the same service instance with start id 2.
        service.withIntent(intent).startCommand(0, 2);
    }

    private int broadcasts(String action) {
        int count = 0;
        // Counts every broadcast of the action since the test began, so the assertions compare
        // running totals.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private byte[] written() {
        // Reads the last bytes written on the newest GATT of the tag.
        return shadowOf(Tags.lastGatt(device)).getLatestWrittenBytes();
    }

    @Test
    public void weakSignalOfAConnectedTagSendsTooFarOnlyWhileItsAlertIsOn() {
        BlueToothHelper tag = connectedTag(-50, BluetoothGattCharacteristic.PROPERTY_WRITE);
        // The tag is set to the NEAR zone, so only a reading below -60 counts as too far.
        tag.distance = BlueToothHelper.NEAR;
        BluetoothGatt gatt = Tags.lastGatt(device);

        shadowOf(gatt).setRssi(-45);
        // One 250 ms step, which the tests treat as one service tick.
        Tags.idle(250);
        assertEquals(0, broadcasts(BluetoothService.ACTION_BEACON_IS_TOO_FAR));

        // With the alarm off, the -100 reading on the next tick sends nothing.
        send(command(BluetoothService.ACTION_DESACTIVATE_ALARM, TAG));
        shadowOf(gatt).setRssi(-100);
        Tags.idle(250);
        assertEquals(0, broadcasts(BluetoothService.ACTION_BEACON_IS_TOO_FAR));

        // Turning the alarm back on lets the next tick see -100 and send one too-far broadcast,
        // carrying the serialized helper.
        send(command(BluetoothService.ACTION_ACTIVATE_ALARM, TAG));
        Tags.idle(250);
        assertEquals(1, broadcasts(BluetoothService.ACTION_BEACON_IS_TOO_FAR));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String serialized = sent.get(sent.size() - 1).getStringExtra(BluetoothService.EXTRA_DEVICES_INFO);
        assertEquals(TAG, BlueToothHelper.extractAddressFromSerialized(serialized));
    }

    @Test
    public void ringsTwoSecondsAfterDiscoveryThenReadsAndSavesTheBattery() {
        WarnBeacon stored = new WarnBeacon(app);
        stored.address = TAG;
        // The beacon is stored before connecting so that the battery level read later has a row to
        // be saved to.
        stored.save();
        connectedTag(-50, BluetoothGattCharacteristic.PROPERTY_WRITE);

        Tags.idle(250);
        assertArrayEquals(RING, written());
        // At 1750 ms after the first tick no stop has come; by 2750 ms STOP is written and one
        // RING_STOP sent.
        Tags.idle(1500);
        assertEquals(0, broadcasts(BluetoothService.ACTION_RING_STOP));
        Tags.idle(1000);
        assertArrayEquals(STOP, written());
        assertEquals(1, broadcasts(BluetoothService.ACTION_RING_STOP));

        Tags.idle(250);
        // One more tick saves the battery level 75 given by acceptConnection to the stored beacon.
        assertEquals(75, WarnBeacon.getById(app, stored.id).batteryLevel);
    }

    /**
     * The ring starts on the next tick and still sounds just before millis have passed.
     */
    private void ringsFor(BlueToothHelper tag, String action, long millis) {
        send(command(action, TAG));
        Tags.idle(250);
        assertTrue(tag.isRinging);
        // Checks at 250 ms and at millis - 750 ms that it rings, then at millis + 250 ms that it
        // stopped; for 20000 these are 250, 19250 and 20250.
        Tags.idle(millis - 1000);
        assertTrue(tag.isRinging);
        Tags.idle(1000);
        assertFalse(tag.isRinging);
    }

    @Test
    public void alarmRingsTwentySecondsShortRingTenAndASecondRequestStopsIt() {
        BlueToothHelper tag = connectedTag(-50, BluetoothGattCharacteristic.PROPERTY_WRITE);
        // Letting the discovery ring finish first keeps its RING_STOP out of the counts below.
        Tags.idle(2500);
        int stops = broadcasts(BluetoothService.ACTION_RING_STOP);

        ringsFor(tag, BluetoothService.ACTION_RING_ADDRESS, 20000);
        assertEquals(stops + 1, broadcasts(BluetoothService.ACTION_RING_STOP));
        ringsFor(tag, BluetoothService.ACTION_RING_ADDRESS_SHORT, 10000);
        assertEquals(stops + 2, broadcasts(BluetoothService.ACTION_RING_STOP));

        send(command(BluetoothService.ACTION_RING_ADDRESS, TAG));
        Tags.idle(250);
        // A second ring request while ringing stops the ring, writes STOP and sends the third
        // RING_STOP.
        send(command(BluetoothService.ACTION_RING_ADDRESS, TAG));
        Tags.idle(250);
        assertFalse(tag.isRinging);
        assertArrayEquals(STOP, written());
        assertEquals(stops + 3, broadcasts(BluetoothService.ACTION_RING_STOP));
    }

    @Test
    public void aFailedRingWriteKeepsTheActionForTheNextTick() {
        // The alert characteristic is read-only, so the ring write fails and the action stays
        // queued on the helper.
        BlueToothHelper tag = connectedTag(-50, BluetoothGattCharacteristic.PROPERTY_READ);
        send(command(BluetoothService.ACTION_RING_ADDRESS, TAG));
        Tags.idle(250);
        assertFalse(tag.isRinging);
        assertEquals(BlueToothHelper.ACTION_ALARM, tag.actionToDo);
    }

    @Test
    public void lostLinkIsBroadcastAndTheNextScanHitReconnects() {
        BlueToothHelper tag = connectedTag(-50, BluetoothGattCharacteristic.PROPERTY_WRITE);
        // The loss is broadcast at once and again on the next tick.
        shadowOf(Tags.lastGatt(device)).notifyDisconnection(TAG);
        assertEquals(BlueToothHelper.STATE_CONNECTION_LOSS, tag.getState());
        assertEquals(1, broadcasts(BluetoothService.ACTION_DEVICE_DISCONNECTED));
        Tags.idle(250);
        assertEquals(2, broadcasts(BluetoothService.ACTION_DEVICE_DISCONNECTED));

        // A scan hit for the lost tag opens a second GATT, and its connection returns the helper
        // to connected.
        Tags.scan(TAG, Tags.NAME, -60);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        shadowOf(Tags.lastGatt(device)).notifyConnection(TAG);
        assertEquals(BlueToothHelper.STATE_CONNECTED, tag.getState());
    }

    @Test
    public void disconnectRequestDropsTheTagFromTheMonitoredMap() {
        connectedTag(-50, BluetoothGattCharacteristic.PROPERTY_WRITE);
        Tags.idle(2500);
        // The array also names an address that is not monitored; the known tag is removed and its
        // GATT closed.
        send(command(BluetoothService.ACTION_DISCONNECT_DEVICE, new String[]{TAG, "00:00:00:00:00:00"}));
        assertNull(app.getBluetoothHelperFromAddress(TAG));
        assertTrue(shadowOf(Tags.lastGatt(device)).isClosed());
    }

    @Test
    public void aScanHitKeepsAConnectedTagConnected() {
        BlueToothHelper tag = connectedTag(-50, BluetoothGattCharacteristic.PROPERTY_WRITE);
        Tags.scan(TAG, Tags.NAME, -55);
        assertEquals(BlueToothHelper.STATE_CONNECTED, tag.getState());
    }

    @Test
    public void theTimedScanStopOutlivesTheService() {
        // The service is created and destroyed at once; 20 s later, the scan started at creation
        // has been stopped anyway.
        Robolectric.buildService(BluetoothService.class).create().destroy();
        Tags.idle(20000);
        assertTrue(shadowOf(Tags.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aRingingTagDisconnectedAfterTheServiceIsGoneIsClosed() {
        connectedTag(-50, BluetoothGattCharacteristic.PROPERTY_WRITE);
        Tags.idle(2500);
        send(command(BluetoothService.ACTION_RING_ADDRESS, TAG));
        Tags.idle(250);
        // The service is destroyed while the tag rings; 2000 ms later the tag's GATT is closed.
        service.destroy();
        Tags.idle(2000);
        assertTrue(shadowOf(Tags.lastGatt(device)).isClosed());
    }

    @Test
    public void disabledBluetoothIsBroadcast() {
        // With the adapter off, creating the service broadcasts ACTION_BLUETOOTH_UNAVAILABLE once.
        shadowOf(Tags.adapter()).setEnabled(false);
        Robolectric.buildService(BluetoothService.class).create();
        assertEquals(1, broadcasts(BluetoothService.ACTION_BLUETOOTH_UNAVAILABLE));
    }

    @Test
    public void serviceStopsItselfOnceNoScreenIsRegistered() {
        Robolectric.buildService(BluetoothService.class).create();
        Tags.idle(10000);
        // Nothing is stopped while "test" is still registered.
        assertNull(shadowOf(app).getNextStoppedService());

        // With "test" the only tag, this call empties the set, so ElneTiaApplication issues
        // stopService right away.
        app.unregisterForService("test");
        Tags.idle(10000);
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
