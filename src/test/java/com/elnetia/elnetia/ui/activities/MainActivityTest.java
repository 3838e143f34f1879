/*
 * Exercises MainActivity's list of scanned tags with a running BluetoothService fed by the Tags
 * test helpers: one tag already stored as a WarnBeacon, one new tag and one device with another
 * name. Tests read rows through the list adapter and tap rows so the activity starts the service
 * with a connect request. They then simulate the GATT connection and check which activity is
 * opened next.
 */
package com.elnetia.elnetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.Tags;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;
import com.elnetia.elnetia.service.BluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String NEW_TAG = "00:11:22:33:44:01";
    /**
     * Both addresses are scanned with Tags.NAME; the stored one is also saved as a WarnBeacon, so
     * it shows its name instead of the new-tag text.
     */
    static final String STORED_TAG = "00:11:22:33:44:02";

    ElneTiaApplication app;
    MainActivity activity;
    ServiceController<BluetoothService> service;
    BluetoothDevice newTag;
    BluetoothDevice storedTag;
    Intent lastServiceIntent;

    @Before
    public void scanTwoTagsAndAnotherDevice() {
        app = (ElneTiaApplication) RuntimeEnvironment.getApplication();
        Tags.enableBluetooth();
        WarnBeacon stored = new WarnBeacon(app);
        stored.name = "Clés";
        stored.address = STORED_TAG;
        stored.avatar = "avatars/avatar_blue.png";
        stored.save();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tags.runStartedService takes null here and the returned controller on later calls, which
        // is why tap passes the field back in.
        service = Tags.runStartedService(null);
        newTag = Tags.scan(NEW_TAG, Tags.NAME, -75);
        storedTag = Tags.scan(STORED_TAG, Tags.NAME, -55);
        // Scanned with another name, this device is left out, so only two devices are monitored.
        Tags.scan("00:11:22:33:44:03", "Headphones", -40);
        Tags.idle(250);
    }

    private View row(int position) {
        ListView list = (ListView) activity.findViewById(R.id.main_list);
        // Robolectric does not lay out list rows by itself; populateItems creates them so
        // getChildAt returns a row.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private void tap(int position) {
        ListView list = (ListView) activity.findViewById(R.id.main_list);
        shadowOf(list).performItemClick(position);
        // Peeking records the intent without removing it from the started-service queue.
        lastServiceIntent = shadowOf(app).peekNextStartedService();
        service = Tags.runStartedService(service);
    }

    @Test
    public void scannedTagsAreListedStrongestFirst() {
        assertEquals(2, app.getAllMonitoredDevices().size());
        assertEquals(BlueToothHelper.STATE_DETECTED, app.getBluetoothHelperFromAddress(NEW_TAG).getState());
        assertEquals("Clés", ((TextView) row(0).findViewById(R.id.warnbeacon_name)).getText().toString());
        assertEquals(activity.getString(R.string.nouveau), ((TextView) row(1).findViewById(R.id.warnbeacon_name)).getText().toString());
        assertEquals(activity.getString(R.string.elnetia_detecte), ((TextView) row(1).findViewById(R.id.warnbeacon_address)).getText().toString());
    }

    @Test
    public void aRecycledRowShowsNoAvatarForAStoredTagWithoutOne() {
        WarnBeacon bare = new WarnBeacon(app);
        bare.name = "Vélo";
        bare.address = "00:11:22:33:44:04";
        bare.avatar = null;
        bare.save();
        Tags.scan(bare.address, Tags.NAME, -65);
        Tags.idle(250);

        ListView list = (ListView) activity.findViewById(R.id.main_list);
        // Row 0 is the stored tag with a blue avatar; the bare tag at -65 falls between -55 and
        // -75 and becomes row 1, so passing row 0's view back as convertView checks that reuse
        // clears the old image.
        View recycled = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) recycled.findViewById(R.id.warnbeacon_avatar)).getDrawable());
        list.getAdapter().getView(1, recycled, list);
        assertEquals("Vélo", ((TextView) recycled.findViewById(R.id.warnbeacon_name)).getText().toString());
        assertNull(((ImageView) recycled.findViewById(R.id.warnbeacon_avatar)).getDrawable());
    }

    @Test
    public void connectingANewTagOpensTheAssociation() {
        tap(1);
        // The connect request carries the address as an extra keyed by the action name.
        assertEquals(NEW_TAG, lastServiceIntent.getStringExtra(BluetoothService.ACTION_CONNECT_DETECTED_DEVICE));
        // notifyConnection on the last GATT opened for the device simulates the link coming up;
        // idling runs the callbacks that start the next activity.
        shadowOf(Tags.lastGatt(newTag)).notifyConnection(NEW_TAG);
        Tags.idle(0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssociationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NEW_TAG, next.getStringExtra("BEACON_ADDRESS"));
        assertEquals(BlueToothHelper.STATE_CONNECTED, app.getBluetoothHelperFromAddress(NEW_TAG).getState());
    }

    @Test
    public void connectingAStoredTagOpensTheMap() {
        tap(0);
        shadowOf(Tags.lastGatt(storedTag)).notifyConnection(STORED_TAG);
        Tags.idle(0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        // A stored tag goes to MapActivity with its row id and is flagged for the map.
        assertEquals(WarnBeacon.getByAddress(app, STORED_TAG).id, next.getLongExtra("BEACON_ID", -1));
        assertTrue(app.getBluetoothHelperFromAddress(STORED_TAG).showOnMap);
    }

    @Test
    public void orderButtonOpensTheShop() {
        activity.findViewById(R.id.main_commanderBeacon).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(activity.getString(R.string.url_site_commander_beacon), next.getDataString());
    }
}
