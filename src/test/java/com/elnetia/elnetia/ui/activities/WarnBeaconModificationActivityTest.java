/*
 * Robolectric tests of the screen that edits one stored tag. Setup saves a tag with a FAR distance
 * and the Chord alarm and registers its helper as monitored. It then opens the activity with that
 * tag's BEACON_ID and makes it visible. Media playback is faked so that a ring can start and the
 * played asset can be identified. The tests check the prefilled form and that a validated edit
 * reaches both the database and the live helper. They also cover a cancelled camera, a photo
 * delivered after the screen is recreated, and deletion after a confirmation dialog.
 */
package com.elnetia.elnetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elnetia.elnetia.Camera;
import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;
import com.elnetia.elnetia.ui.components.AvatarSelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WarnBeaconModificationActivityTest {
    static final String TAG = "00:11:22:33:44:01";

    ElneTiaApplication app;
    WarnBeacon stored;
    BlueToothHelper helper;
    ActivityController<WarnBeaconModificationActivity> controller;
    WarnBeaconModificationActivity activity;

    @Before
    public void openAStoredTag() {
        app = (ElneTiaApplication) RuntimeEnvironment.getApplication();
        Camera.install();
        // Every media source reports a length of 300 ms and no preparation delay, so a selected
        // ring can be prepared and started without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // A data source opened from a file descriptor becomes the text "asset at" plus its offset,
        // so a test can tell which asset the player was given.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        stored = new WarnBeacon(app);
        stored.name = "Clés";
        stored.address = TAG;
        stored.avatar = "avatars/avatar_green.png";
        // FAR and Chord are the values the first test expects to see selected when the screen
        // opens.
        stored.distance = "FAR";
        stored.alarm = "Chord";
        stored.save();
        helper = BlueToothHelper.getByAddress(app, TAG);
        app.addToMonitoredDevice(helper);
        // The scroll tests size their rows from the ring list's height, which they read on this
        // visible activity.
        controller = Robolectric.buildActivity(WarnBeaconModificationActivity.class,
                new Intent(app, WarnBeaconModificationActivity.class).putExtra("BEACON_ID", stored.id)).setup().visible();
        activity = controller.get();
        // Runs the work the activity posted to the main thread during setup, before any test reads
        // its views.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Looks up an avatar by name among the placeholder's children. It returns null when none
     * matches, so a wrong name makes the caller fail with a NullPointerException.
     */
    private AvatarSelector avatar(String name) {
        LinearLayout avatars = (LinearLayout) activity.findViewById(R.id.modificationWarnBeacon_avatarPlaceHolder);
        for (int i = 0; i < avatars.getChildCount(); i++) {
            if (((AvatarSelector) avatars.getChildAt(i)).getAvatarName().equals(name)) {
                return (AvatarSelector) avatars.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A user's scroll of the ring list, released part way through a row.
     */
    private void scrollRings(int pixels) {
        AbsListView list = (AbsListView) activity.findViewById(R.id.modificationWarnBeacon_sonnerie);
        // The list's own scroll listener is read from AbsListView's private field so that the test
        // can report the start and end of a touch scroll itself.
        AbsListView.OnScrollListener snapping = ReflectionHelpers.getField(list, "mOnScrollListener");
        snapping.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.scrollListBy(pixels);
        // Reporting the idle state is what tells the activity's listener that the finger has
        // lifted at this offset.
        snapping.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensFilledAndValidatingWithoutChangeKeepsTheRing() {
        assertEquals("Clés", ((EditText) activity.findViewById(R.id.modificationWarnBeacon_name)).getText().toString());
        assertTrue(avatar("avatars/avatar_green.png").isSelected());
        assertFalse(avatar("avatars/avatar_blue.png").isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.associationGetDistance_farBackground).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.associationGetDistance_nearBackground).getVisibility());
        // On opening, the stored Chord ring is expected at position 2 of the ring list.
        assertEquals(2, ((AbsListView) activity.findViewById(R.id.modificationWarnBeacon_sonnerie)).getFirstVisiblePosition());

        activity.findViewById(R.id.modificationWarnBeacon_valider).performClick();
        // Validating without touching the list must not change the stored alarm.
        assertEquals("Chord", WarnBeacon.getById(app, stored.id).alarm);
    }

    @Test
    public void changesAreSavedAndReachTheLiveHelper() throws IOException {
        avatar("avatars/zzzz_camera.png").findViewById(R.id.avatar_foreground).performClick();
        // The avatar named after the returned photo file becomes the selected one.
        File photo = Camera.takePhoto(activity);
        assertTrue(avatar("avatars/" + photo.getName()).isSelected());

        ((EditText) activity.findViewById(R.id.modificationWarnBeacon_name)).setText("Trousseau");
        activity.findViewById(R.id.associationGetDistance_nearText).performClick();
        // The list is taken to show three rows. For a list 300 px tall a row is 100 px, and the
        // scroll is 125 px: one row plus a quarter, released part way through the next row. The
        // alarm is expected to be Ring after that.
        int row = activity.findViewById(R.id.modificationWarnBeacon_sonnerie).getHeight() / 3;
        scrollRings(row + row / 4);
        // Landing on a new ring starts playing it at once.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
        // Comparing against the offset of sounds/ring.mp3 shows that this asset, and not another,
        // is what was played.
        assertEquals(DataSource.toDataSource("asset at " + app.getAssets().openFd("sounds/ring.mp3").getStartOffset()),
                shadowOf(activity.mediaPlayer).getDataSource());
        activity.findViewById(R.id.modificationWarnBeacon_valider).performClick();

        WarnBeacon saved = WarnBeacon.getById(app, stored.id);
        assertEquals("Trousseau", saved.name);
        assertEquals("avatars/" + photo.getName(), saved.avatar);
        assertEquals("NEAR", saved.distance);
        assertEquals("Ring", saved.alarm);
        // The monitored helper in memory must carry the same edits as the saved row.
        assertEquals("Trousseau", helper.name);
        assertEquals(saved.avatar, helper.avatar);
        assertEquals("NEAR", helper.distance);
        assertEquals("Ring", helper.alarm);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledCameraKeepsTheTypedNameAndRingAndSavesNoMissingPhoto() {
        ((EditText) activity.findViewById(R.id.modificationWarnBeacon_name)).setText("Trousseau");
        int row = activity.findViewById(R.id.modificationWarnBeacon_sonnerie).getHeight() / 3;
        // A scroll of exactly one row from Chord selects Ring, which is what this test expects to
        // be saved.
        scrollRings(row);
        avatar("avatars/zzzz_camera.png").findViewById(R.id.avatar_foreground).performClick();
        // Pausing, delivering the result and resuming mirror the lifecycle around the camera
        // activity returning.
        controller.pause();
        // The camera request is answered with RESULT_CANCELED and no data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Trousseau", ((EditText) activity.findViewById(R.id.modificationWarnBeacon_name)).getText().toString());

        activity.findViewById(R.id.modificationWarnBeacon_valider).performClick();
        WarnBeacon saved = WarnBeacon.getById(app, stored.id);
        assertEquals("Trousseau", saved.name);
        assertEquals("Ring", saved.alarm);
        // Whatever avatar is left after the cancel, the saved one must name a non-empty file in
        // the avatar storage.
        assertTrue(new File(Utilities.getExternalStorageForAvatars(app), new File(saved.avatar).getName()).length() > 0);
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsKept() throws IOException {
        avatar("avatars/zzzz_camera.png").findViewById(R.id.avatar_foreground).performClick();
        // The camera is opened before the activity is recreated. The photo then arrives at the new
        // instance, which controller.get() returns.
        controller.recreate();
        activity = controller.get();
        File photo = Camera.takePhoto(activity);
        assertTrue(avatar("avatars/" + photo.getName()).isSelected());
    }

    @Test
    public void deleteAsksThenStopsMonitoringBroadcastsAndDeletes() {
        // The delete icon is in the action bar's custom view.
        View delete = activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_delete);
        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the negative answer the same helper is still monitored and the screen stays open.
        assertEquals(helper, app.getBluetoothHelperFromAddress(TAG));
        assertFalse(activity.isFinishing());

        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the positive answer the helper is no longer monitored under this address.
        assertNull(app.getBluetoothHelperFromAddress(TAG));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the deletion notice, and it carries the deleted tag's
        // address.
        assertEquals("ACTION_BEACON_DELETED", sent.get(sent.size() - 1).getAction());
        assertEquals(TAG, sent.get(sent.size() - 1).getStringExtra("EXTRA_DEVICE_ADDRESS"));
        // The stored row is gone as well.
        assertNull(WarnBeacon.getByAddress(app, TAG));
        assertTrue(activity.isFinishing());
    }
}
