/*
 * Stand-in for Google Play services' OnMapReadyCallback, which no registry serves and which
 * can't run here.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
