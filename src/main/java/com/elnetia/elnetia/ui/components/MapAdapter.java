/*
 * Supplies Google Map info windows by inflating dummy_mapmarker for each marker with the layout
 * inflater of the context, which must be an Activity for the cast to succeed. Because a non-null
 * window is returned, the map does not use getInfoContents.
 */
package com.elnetia.elnetia.ui.components;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.elnetia.elnetia.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapAdapter implements GoogleMap.InfoWindowAdapter{
    private Context context;

    public MapAdapter(Context context){
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return ((Activity)context).getLayoutInflater()
                .inflate(R.layout.dummy_mapmarker, null);

    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
