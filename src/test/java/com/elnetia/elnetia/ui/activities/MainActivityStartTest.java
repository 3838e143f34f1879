/*
 * Starts the app the way a launcher would, resolving the launch intent from the package manager
 * and building that class. It then checks that the main list, the custom action bar's back label
 * and the camera avatar file exist.
 */
package com.elnetia.elnetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The app as its host starts it: the manifest's launcher activity, inside the manifest's
 * application.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launcherActivityStartsWithListActionBarAndAvatars() throws Exception {
        ElneTiaApplication app = (ElneTiaApplication) RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher entry rather than being named, so
        // the cast to MainActivity also checks which activity that entry points to.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());

        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        assertNotNull(activity.findViewById(R.id.main_list));
        assertTrue(activity.findViewById(R.id.main_list) instanceof ListView);
        TextView back = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_back);
        assertEquals(activity.getString(R.string.retour), back.getText().toString());
        // After start-up the camera avatar is present in the avatars folder on external storage
        // and is reported as built in.
        File avatars = new File(Utilities.getExternalStorageForAvatars(app));
        assertTrue(new File(avatars, "zzzz_camera.png").isFile());
        assertTrue(ElneTiaApplication.isBuiltInAvatar("zzzz_camera.png"));
    }
}
