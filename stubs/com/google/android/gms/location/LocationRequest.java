/*
 * Stand-in for Google Play services' LocationRequest, which no registry serves and which can't
 * run here. High accuracy asks LocationManager's GPS provider, any other priority the network one.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * LocationManager delivers at the interval alone, so this bound is not needed here.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
