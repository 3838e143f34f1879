/*
 * Stand-in for Google Play services' GoogleMap, which no registry serves and which can't run
 * here. No tiles are drawn: its markers are icons in the map fragment's view, each placed at its
 * offset from the camera's target; a tap on one goes to the OnMarkerClickListener, and
 * showInfoWindow shows the InfoWindowAdapter's view at the marker.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private View infoWindow;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        this.onMarkerClickListener = onMarkerClickListener;
    }

    public void clear() {
        view.removeAllViews();
        infoWindow = null;
    }

    /**
     * Without a listener, or when it returns false, the tap centres the marker and opens its info
     * window.
     */
    public Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(view.getContext());
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        final Marker marker = new Marker(this, icon, options);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
            }
        });
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getTag() instanceof Marker) {
                Marker marker = (Marker) view.getChildAt(i).getTag();
                marker.setPosition(marker.getPosition());
            }
        }
    }

    /**
     * Nothing moves on screen here, so the camera is at its end at once.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Offset in pixels from the centre of the map's view, at 256 * 2^zoom pixels for 360 degrees.
     */
    public Point toScreenLocation(LatLng latLng) {
        double pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
        return new Point((int) Math.round((latLng.longitude - target.longitude) * pixelsPerDegree),
                (int) Math.round((target.latitude - latLng.latitude) * pixelsPerDegree));
    }

    /**
     * One info window at a time, from getInfoWindow, else getInfoContents; none without an
     * adapter view.
     */
    public void showInfoWindow(Marker marker) {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (infoWindow != null) {
            view.addView(infoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            Point point = toScreenLocation(marker.getPosition());
            infoWindow.setTranslationX(point.x);
            infoWindow.setTranslationY(point.y);
        }
    }
}
