/*
 * Tests MapActivity with two stored, connected tags marked for the map, opened on the first and
 * given a GPS fix through the shadow LocationManager. Helpers send what BluetoothService would:
 * devicesInfo broadcasts both serialized helpers, and the alert tests broadcast too-far,
 * disconnect and ring-stop intents, idling the main looper so receivers run. Markers are the map
 * fragment's child views tagged with a Marker. Started services are drained from the application's
 * queue to see which ring or alarm requests went out. The MediaPlayer and file-descriptor hooks
 * set up first let the sound test compare data sources.
 */
package com.elnetia.elnetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.Tags;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;
import com.elnetia.elnetia.service.BluetoothService;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    static final String KEYS = "00:11:22:33:44:01";
    static final String BIKE = "00:11:22:33:44:02";
    static final double LAT = 48.85;
    static final double LNG = 2.35;

    ElneTiaApplication app;
    BlueToothHelper keys;
    BlueToothHelper bike;
    ActivityController<MapActivity> controller;
    MapActivity activity;

    /**
     * Saves the tag first, then fetches its helper from the stored address so helper.id matches
     * the WarnBeacon; the helper is shown on the map, connected and given a signal before it is
     * registered.
     */
    private BlueToothHelper shownTag(String name, String address, int rssi, String alarm) {
        WarnBeacon beacon = new WarnBeacon(app);
        beacon.name = name;
        beacon.address = address;
        beacon.avatar = "avatars/avatar_orange.png";
        beacon.distance = "NEAR";
        beacon.alarm = alarm;
        beacon.batteryLevel = 80;
        beacon.save();
        BlueToothHelper helper = BlueToothHelper.getByAddress(app, address);
        helper.showOnMap = true;
        helper.setState(BlueToothHelper.STATE_CONNECTED);
        helper.setRSSI(rssi);
        app.addToMonitoredDevice(helper);
        return helper;
    }

    @Before
    public void openTheMapOnAFix() {
        app = (ElneTiaApplication) RuntimeEnvironment.getApplication();
        // Every media file reports a 300 ms duration and no preparation delay, so players can be
        // prepared and started without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Asset descriptors become a string built from their start offset, which is how the sound
        // test names the expected data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        keys = shownTag("Clés", KEYS, -50, "Alarm");
        bike = shownTag("Vélo", BIKE, -55, "Tuttuttut");
        // Opening with the keys id makes Clés the shown tag until something changes it.
        controller = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class).putExtra("BEACON_ID", keys.id)).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        fix();
    }

    /**
     * The fix is stamped with the current wall and elapsed clocks, and the looper is idled so the
     * activity's location callback has run.
     */
    private void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private void devicesInfo() {
        Intent info = new Intent(BluetoothService.ACTION_DEVICES_INFO);
        info.putExtra(BluetoothService.EXTRA_DEVICES_INFO, new String[]{keys.serialize(), bike.serialize()});
        app.sendBroadcast(info);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only children tagged with a Marker count; the map view holds one other child, which is why
     * the first test sees four children but three markers.
     */
    private List<ImageView> markers() {
        ViewGroup map = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        List<ImageView> markers = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker) {
                markers.add((ImageView) map.getChildAt(i));
            }
        }
        return markers;
    }

    /**
     * The phone's marker: the one at the fix, which the camera keeps in the middle of the map.
     */
    private ImageView phoneMarker() {
        for (ImageView marker : markers()) {
            if (marker.getTranslationX() == 0 && marker.getTranslationY() == 0) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Reads the pixel at 16,16 of the marker bitmap to get its colour.
     */
    private int colour(ImageView marker) {
        return ((BitmapDrawable) marker.getDrawable()).getBitmap().getPixel(16, 16);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String whereIs(String name) {
        return String.format(activity.getString(R.string.ou_se_trouve), name);
    }

    /**
     * Drains the whole started-service queue and keeps only intents carrying the given extra, so a
     * second call sees only services started in between.
     */
    private List<Intent> startedServices(String action) {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.hasExtra(action)) {
                started.add(intent);
            }
        }
        return started;
    }

    @Test
    public void mapShowsThePhoneAndTheTagsAroundItAndTheFooterFollowsTheService() {
        // One marker for the phone and one per tag; the phone marker is green while the shown tag
        // is connected.
        assertEquals(3, markers().size());
        assertEquals(Color.parseColor("#2e7d32"), colour(phoneMarker()));
        ViewGroup map = (ViewGroup) markers().get(0).getParent();
        assertEquals(4, map.getChildCount());

        devicesInfo();
        assertEquals(whereIs("Clés"), text(R.id.map_whereIsName));
        assertEquals(String.format(activity.getString(R.string.rssi), -50), text(R.id.map_rssi));
        // The battery level of 80 set in shownTag shows the full battery image, and the action bar
        // counts both connected tags.
        assertEquals(R.drawable.battery_full, shadowOf(((ImageView) activity.findViewById(R.id.map_batteryImage)).getDrawable()).getCreatedFromResId());
        assertEquals("2", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_connectedDevices)).getText().toString());

        // Losing the shown tag's connection turns the phone marker red once the next device info
        // arrives.
        keys.setState(BlueToothHelper.STATE_CONNECTION_LOSS);
        devicesInfo();
        assertEquals(Color.parseColor("#c62828"), colour(phoneMarker()));
    }

    @Test
    public void aMarkerTapOrTheAvatarStripChoosesTheShownTag() {
        // Marker order is not fixed, so tag markers are clicked in turn until Vélo is the shown
        // tag.
        for (ImageView marker : markers()) {
            if (marker != phoneMarker()) {
                marker.performClick();
                if (text(R.id.map_whereIsName).equals(whereIs("Vélo"))) {
                    break;
                }
            }
        }
        assertEquals(whereIs("Vélo"), text(R.id.map_whereIsName));

        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.map_avatarListContainer);
        // The strip holds one avatar per tag, each tagged with its address, so the keys entry is
        // found by address.
        assertEquals(2, strip.getChildCount());
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (KEYS.equals(strip.getChildAt(i).getTag())) {
                strip.getChildAt(i).performClick();
            }
        }
        assertEquals(whereIs("Clés"), text(R.id.map_whereIsName));
    }

    @Test
    public void eachFixReplacesThePhoneMarkerAlsoWithNoTagShown() {
        keys.showOnMap = false;
        bike.showOnMap = false;
        // Each pass advances the clock a second and delivers a new fix; the count staying at three
        // shows that each fix replaces the phone marker rather than adding one.
        for (int second = 0; second < 2; second++) {
            Tags.idle(1000);
            fix();
        }
        assertEquals(3, markers().size());
    }

    @Test
    public void ringButtonAsksAShortRingAndShowsStopUntilTheRingStops() {
        activity.findViewById(R.id.map_ringButton).performClick();
        // The short ring request names the shown tag's address, and the button offers to stop the
        // ring until a ring-stop broadcast for that address arrives.
        assertEquals(KEYS, startedServices(BluetoothService.ACTION_RING_ADDRESS_SHORT).get(0).getStringExtra(BluetoothService.ACTION_RING_ADDRESS_SHORT));
        assertEquals(activity.getString(R.string.arretez_la_sonnerie), text(R.id.map_ringButton));

        app.sendBroadcast(new Intent(BluetoothService.ACTION_RING_STOP).putExtra(BluetoothService.EXTRA_DEVICE_ADDRESS, KEYS));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.faire_sonner_son_elnetia), text(R.id.map_ringButton));
    }

    @Test
    public void alertButtonSwitchesTheTagsAlertOffThenOn() {
        // Starts null and takes the controller returned by the first run, which the second run
        // reuses.
        ServiceController<BluetoothService> service = null;
        activity.findViewById(R.id.map_alertActivation).performClick();
        // The click only queues the request; running the service is what clears the helper's alarm
        // flag, after which the button and info texts flip.
        assertTrue(shadowOf(app).peekNextStartedService().hasExtra(BluetoothService.ACTION_DESACTIVATE_ALARM));
        service = Tags.runStartedService(service);
        assertFalse(keys.getAlarmIsActive());
        assertEquals(activity.getString(R.string.activer_alerte), text(R.id.map_alertActivation));
        assertEquals(activity.getString(R.string.alerte_desactive), text(R.id.map_alertModeInfo));

        activity.findViewById(R.id.map_alertActivation).performClick();
        assertTrue(shadowOf(app).peekNextStartedService().hasExtra(BluetoothService.ACTION_ACTIVATE_ALARM));
        Tags.runStartedService(service);
        assertTrue(keys.getAlarmIsActive());
        assertEquals(activity.getString(R.string.desactiver_alerte), text(R.id.map_alertActivation));
        assertEquals(activity.getString(R.string.alerte_activte), text(R.id.map_alertModeInfo));
    }

    @Test
    public void menuOpensTheAssociatedListAndAddGoesBack() {
        View actionBar = activity.getSupportActionBar().getCustomView();
        actionBar.findViewById(R.id.actionbar_menu).performClick();
        assertEquals(WarnBeaconAssociatedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        actionBar.findViewById(R.id.actionbar_addBeacon).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Mirrors a deletion: the helper is removed from the application before the deleted broadcast
     * reaches the activity.
     */
    private void delete(String address) {
        app.removeFromMonitoredDevice(address);
        app.sendBroadcast(new Intent("ACTION_BEACON_DELETED").putExtra("EXTRA_DEVICE_ADDRESS", address));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDeletedTagLeavesTheMapForTheNextOneAndTheLastClosesIt() {
        // With the keys gone, a fix and device info leave only the phone and bike markers, and the
        // map moves on to Vélo.
        delete(KEYS);
        fix();
        devicesInfo();
        assertEquals(2, markers().size());
        assertEquals(whereIs("Vélo"), text(R.id.map_whereIsName));
        assertFalse(activity.isFinishing());

        // Deleting the last shown tag finishes the map.
        delete(BIKE);
        assertTrue(activity.isFinishing());
    }

    private MediaPlayer player() {
        // The activity's player field is read by reflection so its shadow state can be inspected.
        return ReflectionHelpers.getField(activity, "player");
    }

    @Test
    public void tooFarOrLostTagSoundsVibratesRingsAndShowsItOnceIn15Seconds() throws Exception {
        // Bike's alarm is Tuttuttut, so the too-far alert loads sounds/tuttuttut.mp3 from the
        // assets, starts it, vibrates, asks the service to ring the bike and shows it.
        app.sendBroadcast(new Intent(BluetoothService.ACTION_BEACON_IS_TOO_FAR).putExtra(BluetoothService.EXTRA_DEVICES_INFO, bike.serialize()));
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource("asset at " + app.getAssets().openFd("sounds/tuttuttut.mp3").getStartOffset()), shadowOf(player()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(BIKE, startedServices(BluetoothService.ACTION_RING_ADDRESS).get(0).getStringExtra(BluetoothService.ACTION_RING_ADDRESS));
        assertEquals(whereIs("Vélo"), text(R.id.map_whereIsName));

        // A disconnect of the keys right after the bike alert starts no ring request.
        app.sendBroadcast(new Intent(BluetoothService.ACTION_DEVICE_DISCONNECTED).putExtra(BluetoothService.EXTRA_DEVICE_ADDRESS, KEYS));
        ShadowLooper.idleMainLooper();
        assertTrue(startedServices(BluetoothService.ACTION_RING_ADDRESS).isEmpty());

        // Once the clock moves 15 seconds, the same disconnect rings the keys and makes them the
        // shown tag.
        Tags.idle(15000);
        app.sendBroadcast(new Intent(BluetoothService.ACTION_DEVICE_DISCONNECTED).putExtra(BluetoothService.EXTRA_DEVICE_ADDRESS, KEYS));
        ShadowLooper.idleMainLooper();
        assertEquals(KEYS, startedServices(BluetoothService.ACTION_RING_ADDRESS).get(0).getStringExtra(BluetoothService.ACTION_RING_ADDRESS));
        assertEquals(whereIs("Clés"), text(R.id.map_whereIsName));
    }

    @Test
    public void aTagWithItsAlertOffRaisesNothing() {
        // With the alarm off, neither the too-far nor the disconnect broadcast asks for a ring or
        // gives the player a data source.
        bike.setAlarmIsActive(false);
        app.sendBroadcast(new Intent(BluetoothService.ACTION_BEACON_IS_TOO_FAR).putExtra(BluetoothService.EXTRA_DEVICES_INFO, bike.serialize()));
        app.sendBroadcast(new Intent(BluetoothService.ACTION_DEVICE_DISCONNECTED).putExtra(BluetoothService.EXTRA_DEVICE_ADDRESS, BIKE));
        ShadowLooper.idleMainLooper();
        assertTrue(startedServices(BluetoothService.ACTION_RING_ADDRESS).isEmpty());
        assertNull(shadowOf(player()).getDataSource());
    }

    @Test
    public void alertButtonSilencesTheRingingPhone() {
        app.sendBroadcast(new Intent(BluetoothService.ACTION_DEVICE_DISCONNECTED).putExtra(BluetoothService.EXTRA_DEVICE_ADDRESS, KEYS));
        ShadowLooper.idleMainLooper();
        // Drained here so the later check sees only services started by the button.
        startedServices(BluetoothService.ACTION_RING_ADDRESS);

        activity.findViewById(R.id.map_alertActivation).performClick();
        // While the phone is ringing, the alert button only silences it: the player stops,
        // vibration is cancelled, the alarm stays on and no service is started.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isCancelled());
        assertTrue(keys.getAlarmIsActive());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aPauseBeforeTheLocationClientConnectsKeepsThePlayerThatTheAlertButtonStops() {
        app.sendBroadcast(new Intent(BluetoothService.ACTION_DEVICE_DISCONNECTED).putExtra(BluetoothService.EXTRA_DEVICE_ADDRESS, KEYS));
        ShadowLooper.idleMainLooper();
        MediaPlayer ringing = player();

        // The player captured before two pause and resume cycles is still the one the alert button
        // stops afterwards.
        controller.pause().resume().pause().resume();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.map_alertActivation).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(ringing).getState());
    }
}
