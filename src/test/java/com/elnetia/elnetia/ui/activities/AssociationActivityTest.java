/*
 * Drives AssociationActivity through its name, avatar and distance steps for one tag whose
 * BlueToothHelper is registered with the application before the activity is built. The helpers
 * read whichever fragment sits in the placeholder and act on views inside it. After clicks they
 * idle the main looper, so queued fragment transactions and toasts have run before anything is
 * asserted. One test walks the full flow and checks the stored WarnBeacon, the updated helper and
 * the MapActivity launch; the other checks recreation and back navigation.
 */
package com.elnetia.elnetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetia.elnetia.Camera;
import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;
import com.elnetia.elnetia.ui.components.AvatarSelector;
import com.elnetia.elnetia.ui.fragments.AssociationGetAvatarFragment;
import com.elnetia.elnetia.ui.fragments.AssociationGetDistanceFragment;
import com.elnetia.elnetia.ui.fragments.AssociationGetNameFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AssociationActivityTest {
    /**
     * One Bluetooth address serves as the helper's address, the BEACON_ADDRESS extra and the key
     * for reading the saved WarnBeacon and helper back.
     */
    static final String TAG = "00:11:22:33:44:01";

    ElneTiaApplication app;
    ActivityController<AssociationActivity> controller;
    AssociationActivity activity;

    @Before
    public void openWithADetectedTag() {
        app = (ElneTiaApplication) RuntimeEnvironment.getApplication();
        Camera.install();
        BlueToothHelper helper = new BlueToothHelper(app);
        helper.address = TAG;
        // Registered before setup so the activity can find a helper for the address it is opened
        // with; the first test later reads this same helper back from the application and expects
        // it filled in.
        app.addToMonitoredDevice(helper);
        controller = Robolectric.buildActivity(AssociationActivity.class, new Intent(app, AssociationActivity.class).putExtra("BEACON_ADDRESS", TAG)).setup();
        activity = controller.get();
    }

    /**
     * Returns the fragment currently in the placeholder, so it shows a new step only after the
     * looper has run the transaction.
     */
    private Fragment step() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.association_fragmentPlaceHolder);
    }

    /**
     * The id must belong to the step on screen, since the search starts from that fragment's view;
     * idling afterwards lets the click's effects land before the caller asserts.
     */
    private void click(int id) {
        step().getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void giveName(String name) {
        ((EditText) step().getView().findViewById(R.id.associationGetName_name)).setText(name);
        click(R.id.associationGetName_validate);
    }

    /**
     * Avatars are the children of the placeholder layout in the order they were added; index 0 is
     * the one preselected on entry.
     */
    private AvatarSelector avatar(int index) {
        return (AvatarSelector) ((LinearLayout) step().getView().findViewById(R.id.associationGetAvatar_avatarPlaceHolder)).getChildAt(index);
    }

    private int avatarCount() {
        return ((LinearLayout) step().getView().findViewById(R.id.associationGetAvatar_avatarPlaceHolder)).getChildCount();
    }

    @Test
    public void nameAvatarFromTheCameraAndDistanceSaveTheTagAndOpenTheMap() throws IOException {
        // With the name field still empty, validating only shows a toast and leaves the name step
        // in place.
        click(R.id.associationGetName_validate);
        assertEquals(activity.getString(R.string.veuillez_saisir_un_nom), ShadowToast.getTextOfLatestToast());
        assertTrue(step() instanceof AssociationGetNameFragment);

        giveName("Clés");
        assertTrue(step() instanceof AssociationGetAvatarFragment);
        assertEquals(5, avatarCount());
        assertTrue(avatar(0).isSelected());

        int camera = 0;
        // The camera entry is found by its asset name, not by position, so the avatar order does
        // not matter here.
        while (!avatar(camera).getAvatarName().equals("avatars/zzzz_camera.png")) {
            camera++;
        }
        avatar(camera).findViewById(R.id.avatar_foreground).performClick();
        File photo = Camera.takePhoto(activity);

        // The photo adds a sixth avatar; the loop asserts that exactly one avatar is selected and
        // that it is the new photo.
        assertEquals(6, avatarCount());
        AvatarSelector selected = null;
        for (int i = 0; i < avatarCount(); i++) {
            if (avatar(i).isSelected()) {
                assertEquals(null, selected);
                selected = avatar(i);
            }
        }
        assertEquals("avatars/" + photo.getName(), selected.getAvatarName());

        // Tapping the selected avatar deselects it, so the next validate must refuse with a toast;
        // the second tap reselects it before validating again.
        selected.findViewById(R.id.avatar_foreground).performClick();
        click(R.id.associationGetAvatar_validate);
        assertEquals(activity.getString(R.string.veuillez_choisir_un_avatar), ShadowToast.getTextOfLatestToast());
        selected.findViewById(R.id.avatar_foreground).performClick();
        click(R.id.associationGetAvatar_validate);

        assertTrue(step() instanceof AssociationGetDistanceFragment);
        assertEquals(String.format(activity.getString(R.string.definissez_le_perimetre), "Clés"),
                ((TextView) step().getView().findViewById(R.id.associationGetDistance_text)).getText().toString());
        // Before any choice the near option's background is visible; tapping the far text then
        // picks FAR, which is what gets stored.
        assertEquals(View.VISIBLE, step().getView().findViewById(R.id.associationGetDistance_nearBackground).getVisibility());
        step().getView().findViewById(R.id.associationGetDistance_farText).performClick();
        click(R.id.associationGetDistance_validate);

        WarnBeacon saved = WarnBeacon.getByAddress(app, TAG);
        assertEquals("Clés", saved.name);
        assertEquals("avatars/" + photo.getName(), saved.avatar);
        assertEquals("FAR", saved.distance);
        BlueToothHelper helper = app.getBluetoothHelperFromAddress(TAG);
        assertEquals(saved.id, helper.id);
        assertTrue(helper.showOnMap);
        assertEquals("Clés", helper.name);
        assertEquals(saved.avatar, helper.avatar);
        assertEquals("FAR", helper.distance);
        // On validate the activity starts MapActivity with the saved row's id and finishes itself.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(saved.id, map.getLongExtra("BEACON_ID", -1));
        assertTrue(activity.isFinishing());
    }

    /**
     * The controller returns a new instance after recreate, so the field must be refreshed; idling
     * lets the restored fragments settle.
     */
    private void recreate() {
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recreationKeepsTheShownStepAndTheAnswersAndBackPopsAStep() {
        giveName("Clés");
        // Validating straight away keeps the preselected first avatar, which is why getDataAvatar
        // is non-null after recreation.
        click(R.id.associationGetAvatar_validate);
        recreate();
        assertTrue(step() instanceof AssociationGetDistanceFragment);
        // Each step adds one back stack entry, the first one included, so three entries mean
        // distance on top of avatar on top of name.
        assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(String.format(activity.getString(R.string.definissez_le_perimetre), "Clés"),
                ((TextView) step().getView().findViewById(R.id.associationGetDistance_text)).getText().toString());
        assertNotNull(activity.getDataAvatar());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(step() instanceof AssociationGetAvatarFragment);
        recreate();
        assertTrue(step() instanceof AssociationGetAvatarFragment);
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(step() instanceof AssociationGetNameFragment);
        assertFalse(activity.isFinishing());
        // With only the name step's entry left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
