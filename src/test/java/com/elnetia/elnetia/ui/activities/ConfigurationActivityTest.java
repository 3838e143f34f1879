/*
 * Checks ConfigurationActivity's two signal-strength seek bars against stored near and far limits.
 * It covers how the bars open, how moving one drags the other to keep them 10 apart, and that
 * validating stores the limits where BlueToothHelper reads them.
 */
package com.elnetia.elnetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {
    ElneTiaApplication app;
    ConfigurationActivity activity;
    SeekBar near;
    SeekBar far;

    @Before
    public void open() {
        app = (ElneTiaApplication) RuntimeEnvironment.getApplication();
        // Limits are stored before the activity is built so it opens on them.
        Utilities.setNearDistancePreferences(app, -70);
        Utilities.setFarDistancePreferences(app, -90);
        activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        near = (SeekBar) activity.findViewById(R.id.configuration_seekbarNear);
        far = (SeekBar) activity.findViewById(R.id.configuration_seekbarFar);
    }

    private String caption(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void barsOpenAtTheStoredLimitsAndKeepNearTenAboveFar() {
        // The asserted pairs fit near = -40 - progress and far = -65 - progress: -70 gives 30 and
        // -90 gives 25.
        assertEquals(30, near.getProgress());
        assertEquals(25, far.getProgress());
        assertEquals(String.format(activity.getString(R.string.definition_limite_proche), -70), caption(R.id.configuration_captionNear));
        assertEquals(String.format(activity.getString(R.string.definition_limite_eloigne), -90), caption(R.id.configuration_captionFar));

        // Near at 45 means -85; far at -90 would be less than 10 below, so far is pushed to 30,
        // that is -95, and its caption follows.
        near.setProgress(45);
        assertEquals(30, far.getProgress());
        assertEquals(String.format(activity.getString(R.string.definition_limite_eloigne), -95), caption(R.id.configuration_captionFar));

        // Far at 5 means -70, so near is pulled to 20, that is -60, to stay 10 above.
        far.setProgress(5);
        assertEquals(20, near.getProgress());
    }

    @Test
    public void validateStoresBothLimitsAndHelpersReadThem() {
        BlueToothHelper helper = new BlueToothHelper(app);
        helper.address = "00:11:22:33:44:01";
        helper.distance = BlueToothHelper.NEAR;
        // At -75 this NEAR tag is weaker than the stored near limit of -70, so it counts as too
        // far.
        helper.setRSSI(-75);
        app.addToMonitoredDevice(helper);
        assertTrue(helper.isBeaconTooFar());

        // Progress 40 means a near limit of -80; far stays at -90 because the gap is already 10,
        // and the same -75 helper is now within range.
        near.setProgress(40);
        activity.findViewById(R.id.configuration_validate).performClick();

        assertEquals(-80, Utilities.getNearDistancePreferences(app));
        assertEquals(-90, Utilities.getFarDistancePreferences(app));
        assertFalse(helper.isBeaconTooFar());
        assertTrue(activity.isFinishing());
    }
}
