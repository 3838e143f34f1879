/*
 * Robolectric unit tests of BlueToothHelper, checked against the default distance limits. They
 * cover keeping a GATT after a quick reconnect, the serialized text form, the distance zones and
 * the too-far check, averaging RSSI over the last five readings in FifoQueue, and WarnBeacon's
 * comparator order. Each test builds helpers through a small factory that sets an address, a zone
 * and one RSSI reading.
 */
package com.elnetia.elnetia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import com.elnetia.elnetia.Tags;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.entity.FifoQueue;
import com.elnetia.elnetia.entity.WarnBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BlueToothHelperTest {
    Context context = RuntimeEnvironment.getApplication();

    /**
     * The zone may be null, meaning no zone chosen; setRSSI adds the one reading that getRSSI then
     * reports.
     */
    private BlueToothHelper helper(String distance, int rssi) {
        BlueToothHelper helper = new BlueToothHelper(context);
        helper.address = "AA:BB";
        helper.distance = distance;
        helper.setRSSI(rssi);
        return helper;
    }

    @Test
    public void aConnectionMadeWithinTheDelayAfterADisconnectKeepsItsGatt() {
        BlueToothHelper helper = helper(null, -50);
        BluetoothDevice device = Tags.adapter().getRemoteDevice("00:11:22:33:44:01");
        BluetoothGattCallback callback = new BluetoothGattCallback() {
        };
        helper.setGatt(device.connectGatt(context, false, callback));
        // The disconnect is followed at once by a new GATT; after 2500 ms of idling, the helper
        // must still hold the new one rather than drop it.
        helper.disconnect();
        BluetoothGatt reconnected = device.connectGatt(context, false, callback);
        helper.setGatt(reconnected);
        Tags.idle(2500);
        assertSame(reconnected, helper.getGatt());
    }

    @Test
    public void serializedFormRoundTrips() {
        BlueToothHelper helper = helper(null, -72);
        helper.batteryLevel = 80;
        // The form is address;rssi;battery, with the address as the first field.
        assertEquals("AA:BB;-72;80", helper.serialize());

        BlueToothHelper read = BlueToothHelper.fromSerialized(context, helper.serialize());
        assertEquals("AA:BB", read.address);
        assertEquals(-72, read.getRSSI());
        assertEquals(80, read.batteryLevel);
        // An address alone still parses; an empty string gives null.
        assertEquals("AA:BB", BlueToothHelper.fromSerialized(context, "AA:BB").address);
        assertNull(BlueToothHelper.fromSerialized(context, ""));
        assertEquals("AA:BB", BlueToothHelper.extractAddressFromSerialized("AA:BB;-72;80"));
        assertNull(BlueToothHelper.extractAddressFromSerialized(null));
    }

    @Test
    public void zonesAndTooFarFollowThePreferenceLimits() {
        // With the default limits -60 and -80: -59 is NEAR, -60 is FAR, and -80 is OUTSIDE, so
        // each zone ends at its limit.
        assertEquals(BlueToothHelper.NEAR, helper(null, -59).getActualDistance());
        assertEquals(BlueToothHelper.FAR, helper(null, -60).getActualDistance());
        assertEquals(BlueToothHelper.OUTSIDE, helper(null, -80).getActualDistance());

        // A NEAR helper at -61 is past the near limit; a FAR helper at -79 is inside and at -81 is
        // beyond. With no zone, even -100 is never too far.
        assertTrue(helper(BlueToothHelper.NEAR, -61).isBeaconTooFar());
        assertFalse(helper(BlueToothHelper.FAR, -79).isBeaconTooFar());
        assertTrue(helper(BlueToothHelper.FAR, -81).isBeaconTooFar());
        assertFalse(helper(null, -100).isBeaconTooFar());

        BlueToothHelper cached = helper(BlueToothHelper.FAR, -75);
        assertFalse(cached.isBeaconTooFar());
        // The helper keeps the limits it read before; only resetDistances picks up -70, making -75
        // too far.
        Utilities.setFarDistancePreferences(context, -70);
        assertFalse(cached.isBeaconTooFar());
        cached.resetDistances();
        assertTrue(cached.isBeaconTooFar());

        BlueToothHelper muted = helper(BlueToothHelper.NEAR, -50);
        muted.setAlarmIsActive(false);
        // With its alarm off, the helper does not alert even at -100.
        assertFalse(muted.doAlarmUserForDistance(-100));
    }

    @Test
    public void rssiIsTheAverageOfTheLastFiveReadings() {
        FifoQueue queue = new FifoQueue();
        assertEquals(0, queue.getAverageValue());
        // The first reading, -100, is pushed out by the sixth, leaving five times -50.
        for (int rssi : new int[]{-100, -50, -50, -50, -50, -50}) {
            queue.add(rssi);
        }
        assertEquals(-50, queue.getAverageValue());
        // The window becomes four readings of -50 and one of -61, summing to -261; -261 / 5 =
        // -52.2, and integer division gives -52.
        queue.add(-61);
        assertEquals(-52, queue.getAverageValue());
    }

    @Test
    public void comparatorPutsTheStrongestSignalFirst() {
        ArrayList<WarnBeacon> beacons = new ArrayList<>();
        beacons.add(helper(null, -80));
        beacons.add(helper(null, -40));
        beacons.add(helper(null, -60));
        Collections.sort(beacons, WarnBeacon.getComparator());
        assertEquals(-40, beacons.get(0).getRSSI());
        assertEquals(-60, beacons.get(1).getRSSI());
        assertEquals(-80, beacons.get(2).getRSSI());
    }
}
