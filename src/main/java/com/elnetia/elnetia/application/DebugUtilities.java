/*
 * Writes debug-level traces to the Android log, either under a caller-given tag or under the
 * shared TAG.
 */
package com.elnetia.elnetia.application;

import android.content.Context;
import android.util.Log;

/**
 * Traces de l'application, envoyées au log Android.
 */
public class DebugUtilities {
    static final String TAG = "ElneTia";

    public static void debug(Context context, String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(Context context, String message) {
        debug(context, TAG, message);
    }
}
