/*
 * Stand-in for Google Play services' BitmapDescriptorFactory, which no registry serves and which
 * can't run here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
