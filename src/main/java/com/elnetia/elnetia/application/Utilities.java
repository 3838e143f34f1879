/*
 * Static helpers shared by the app, none of them holding state. They store and read the near and
 * far RSSI limits in the default shared preferences and load avatar bitmaps relative to the
 * external files folder. They crop bitmaps to a disc, start a camera capture into the avatars
 * folder, and play an asset sound on a caller-owned MediaPlayer. They also map a battery
 * percentage to one of four drawables.
 */
package com.elnetia.elnetia.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.elnetia.elnetia.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Utilities {
    static final String TAG = "Utilities";
    /**
     * Preference keys for the two RSSI limits; values are signed dBm, so a larger number is a
     * stronger signal.
     */
    static final String PREF_NEAR_DISTANCE = "NEAR_DISTANCE";
    static final String PREF_FAR_DISTANCE = "FAR_DISTANCE";
    /**
     * Defaults used until a value is stored: near at -60 and far at -80.
     */
    static final int DEFAULT_NEAR_DISTANCE = -60;
    static final int DEFAULT_FAR_DISTANCE = -80;

    // ************************************* DISTANCE LIMITS (RSSI) *********************

    public static int getNearDistancePreferences(Context context) {
        // Returns the stored value, or DEFAULT_NEAR_DISTANCE when nothing has been saved yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_NEAR_DISTANCE, DEFAULT_NEAR_DISTANCE);
    }

    public static void setNearDistancePreferences(Context context, int value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_NEAR_DISTANCE, value).apply();
    }

    public static int getFarDistancePreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_FAR_DISTANCE, DEFAULT_FAR_DISTANCE);
    }

    public static void setFarDistancePreferences(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_FAR_DISTANCE, value).apply();
    }

    // ************************************* AVATARS *********************

    /**
     * Avatars are named relative to this folder, for example "avatars/x.png".
     */
    private static File getExternalAssetsStorage(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static String getExternalStorageForAvatars(Context context) {
        return new File(getExternalAssetsStorage(context), "avatars").getAbsolutePath();
    }

    /**
     * Null when the name is null, or the file is missing or is no image.
     */
    public static Bitmap getBitmapFromExternalAssetsStorage(Context context, String fileName) {
        // String.valueOf turns a null name into the text "null", so the decode looks for a file by
        // that name.
        return BitmapFactory.decodeFile(new File(getExternalAssetsStorage(context), String.valueOf(fileName)).getAbsolutePath());
    }

    /**
     * The largest centred disc of the bitmap, on a transparent square.
     */
    public static Bitmap circlizeIt(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The square side is the shorter edge. For a 200x100 bitmap, size is 100 and the image is
        // drawn at x = (100 - 200) / 2 = -50, y = 0, so its middle 100 columns fill the square.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as an opaque mask on the transparent square.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // With SRC_IN the bitmap shows only where the circle is opaque, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // The true flag asks for filtering, which smooths the result when the size changes a lot.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Asks the camera for a photo written to a new file of the avatars folder. The photo comes
     * back in onActivityResult with requestCode; the file's absolute path is returned.
     */
    public static String launchCamera(Activity activity, int requestCode) {
        // The millisecond timestamp gives each capture its own file name; the folder is created by
        // ElneTiaApplication at start.
        File photo = new File(getExternalStorageForAvatars(activity), "photo_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        activity.startActivityForResult(intent, requestCode);
        return photo.getAbsolutePath();
    }

    // ************************************* SOUND *********************

    public static void playSound(Context context, MediaPlayer player, String assetPath) {
        try {
            // openFd works only for assets stored uncompressed; otherwise it throws an
            // IOException, which is logged below and nothing plays.
            AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
            // reset puts the shared player back to its idle state, so a sound can be started
            // whatever the player was doing before.
            player.reset();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // prepare blocks until the player is ready, so start can follow at once.
            player.prepare();
            player.start();
        } catch (IOException e) {
            DebugUtilities.debug(context, TAG, "error while playing sound : " + e.getMessage());
        }
    }

    // ************************************* BATTERY *********************

    public static int getBatteryDrawable(int batteryLevel) {
        return getBatteryDrawable(batteryLevel, R.drawable.battery_unknown, R.drawable.battery_low, R.drawable.battery_medium, R.drawable.battery_full);
    }

    public static int getBatteryGreenDrawable(int batteryLevel) {
        return getBatteryDrawable(batteryLevel, R.drawable.battery_green_unknown, R.drawable.battery_green_low, R.drawable.battery_green_medium, R.drawable.battery_green_full);
    }

    /**
     * -1 (never read) and 0 give the unknown level.
     */
    private static int getBatteryDrawable(int batteryLevel, int unknown, int low, int medium, int full) {
        // Levels 1 to 25 give low, 26 to 60 medium, and 61 or more full. For example, 25 gives
        // low, 26 medium, and 61 full.
        if (batteryLevel <= 0) {
            return unknown;
        }
        return batteryLevel <= 25 ? low : batteryLevel <= 60 ? medium : full;
    }

    // ************************************* MISC *********************

    public static String[] getArrayFromList(ArrayList<String> list) {
        return list.toArray(new String[list.size()]);
    }

    /**
     * No analytics service here: the event goes to the debug log.
     */
    public static void sendAnalyticsEvent(Context context, String category, String action, String label) {
        DebugUtilities.debug(context, "Analytics", category + " / " + action + " / " + label);
    }
}
