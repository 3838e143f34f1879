/*
 * Stand-in for Google Play services' UiSettings, which no registry serves and which can't run
 * here. The stand-in map draws no zoom controls and takes no gestures, so there is nothing to
 * switch.
 */
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
