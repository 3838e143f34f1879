/*
 * Test double for the camera and the media provider under Robolectric. install registers
 * MediaProvider under the media authority. takePhoto takes the image-capture intent the activity
 * started, fills the file named in EXTRA_OUTPUT, and delivers RESULT_OK for that intent back to
 * the activity. Tests call install before the activity launches the camera, then takePhoto after
 * it.
 */
package com.elnetia.elnetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's camera and media provider: the framework has the media provider scan a file:// photo
 * target before the camera gets it, and the camera writes the photo there.
 */
public class Camera {

    /**
     * Only call has a real answer: it wraps the argument, read as a file path, into a file URI
     * under EXTRA_STREAM. Every other operation returns null or 0.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static void install() {
        // Registering under MediaStore.AUTHORITY makes resolver calls for that authority reach
        // MediaProvider.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
    }

    /**
     * Answers the capture the activity asked for with a photo, and returns the photo's file.
     */
    public static File takePhoto(Activity activity) throws IOException {
        // Takes the next activity the activity started for result, so a second takePhoto needs a
        // second launch.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) {
            throw new AssertionError("no image capture asked: " + capture);
        }
        // The file is the one named in EXTRA_OUTPUT, so its path is the one that launchCamera
        // returned.
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(photo);
        // Three bytes give the file content; they are not a decodable image, so a bitmap decode of
        // this photo returns null.
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The result data is null, since the photo is already in the file the request named.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        return photo;
    }
}
