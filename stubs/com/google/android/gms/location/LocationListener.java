/*
 * Stand-in for Google Play services' fused location LocationListener, which no registry serves
 * and which can't run here.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
