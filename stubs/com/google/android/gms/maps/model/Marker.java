/*
 * Stand-in for Google Play services' Marker, which no registry serves and which can't run here:
 * an icon in the map's view, its anchor point placed where the GoogleMap stand-in puts its
 * position.
 */
package com.google.android.gms.maps.model;

import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    private final ImageView icon;
    private LatLng position;
    private float anchorU;
    private float anchorV;

    public Marker(GoogleMap map, ImageView icon, MarkerOptions options) {
        this.map = map;
        this.icon = icon;
        icon.setTag(this);
        icon.setImageBitmap(options.icon == null ? null : options.icon.bitmap);
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        setPosition(options.position);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        place();
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        place();
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void remove() {
        if (icon.getParent() != null) {
            ((ViewGroup) icon.getParent()).removeView(icon);
        }
    }

    /**
     * The icon is centred in the map's view, so the anchor shifts it from there.
     */
    private void place() {
        Point point = map.toScreenLocation(position);
        int width = icon.getDrawable() == null ? 0 : icon.getDrawable().getIntrinsicWidth();
        int height = icon.getDrawable() == null ? 0 : icon.getDrawable().getIntrinsicHeight();
        icon.setTranslationX(point.x + (0.5f - anchorU) * width);
        icon.setTranslationY(point.y + (0.5f - anchorV) * height);
    }
}
