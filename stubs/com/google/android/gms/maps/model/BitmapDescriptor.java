/*
 * Stand-in for Google Play services' BitmapDescriptor, which no registry serves and which can't
 * run here: the bitmap a marker shows.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
