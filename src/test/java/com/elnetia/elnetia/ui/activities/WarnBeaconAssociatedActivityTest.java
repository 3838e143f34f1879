/*
 * Robolectric tests of the screen that lists associated tags. Before each test, two saved tags are
 * registered with the application as monitored devices, and only one of them is flagged to show on
 * the map. The activity is then built with setup() so that it reads them. The tests check the rows
 * in the list and where a row click goes. They also check what the legal-mentions link, the add
 * icon and the map icon of the action bar start or finish.
 */
package com.elnetia.elnetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WarnBeaconAssociatedActivityTest {
    ElneTiaApplication app;
    WarnBeaconAssociatedActivity activity;
    WarnBeacon keys;

    /**
     * Saves a tag with a fixed avatar and battery level, then registers its BlueToothHelper with
     * the showOnMap flag set. The row test expects the level of 80 to show as the full green
     * battery icon.
     */
    private WarnBeacon monitored(String name, String address, boolean showOnMap) {
        WarnBeacon beacon = new WarnBeacon(app);
        beacon.name = name;
        beacon.address = address;
        beacon.avatar = "avatars/avatar_green.png";
        beacon.batteryLevel = 80;
        beacon.save();
        BlueToothHelper helper = BlueToothHelper.getByAddress(app, address);
        helper.showOnMap = showOnMap;
        app.addToMonitoredDevice(helper);
        return beacon;
    }

    @Before
    public void open() {
        app = (ElneTiaApplication) RuntimeEnvironment.getApplication();
        // Kept so that its database id can be compared with the BEACON_ID extra of the started
        // modification screen.
        keys = monitored("Clés", "00:11:22:33:44:01", true);
        // This tag is not shown on the map, so the list count of 1 proves that the list leaves it
        // out.
        monitored("Vélo", "00:11:22:33:44:02", false);
        // Built only after both tags are registered, so the activity sees them while it sets up.
        activity = Robolectric.buildActivity(WarnBeaconAssociatedActivity.class).setup().get();
    }

    /**
     * The action bar icons live in the bar's custom view, so they are looked up there rather than
     * in the activity's content.
     */
    private View actionBar(int id) {
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    @Test
    public void listsTheTagsShownOnTheMapAndOpensTheirModification() {
        ListView list = (ListView) activity.findViewById(R.id.associatedElnetia_list);
        // Makes the ListView create its row views under Robolectric, so that getChildAt(0) has a
        // row to inspect.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Clés", ((TextView) row.findViewById(R.id.warnBeaconDeletable_name)).getText().toString());
        // getCreatedFromResId tells which drawable resource the battery image was loaded from.
        assertEquals(R.drawable.battery_green_full, shadowOf(((ImageView) row.findViewById(R.id.warnBeaconDeletable_batteryImage)).getDrawable()).getCreatedFromResId());
        assertNotNull(((ImageView) row.findViewById(R.id.warnBeaconDeletable_avatar)).getDrawable());

        shadowOf(list).performItemClick(0);
        // This reads only activities started for a result, so the test fails if the modification
        // screen is opened with a plain startActivity.
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WarnBeaconModificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(keys.id, next.getLongExtra("BEACON_ID", -1));
    }

    @Test
    public void addOpensTheDetectedListAndLegalMentionsTheSite() {
        activity.findViewById(R.id.associatedElnetia_mentionsLegales).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(activity.getString(R.string.url_site_commander_beacon), site.getDataString());

        actionBar(R.id.actionbar_addBeacon).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Adding a tag also closes this list.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapIconGoesBackToTheMap() {
        actionBar(R.id.actionbar_mapPicto).performClick();
        // The map icon starts nothing; going back to the map here is only this activity finishing.
        assertTrue(activity.isFinishing());
    }
}
