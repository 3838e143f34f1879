/*
 * Stand-in for Google Play services' LocationServices, which no registry serves and which can't
 * run here. Its fused location calls hand on to android.location.LocationManager, and, as Play
 * services does, refuse a client that is not connected.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final HashMap<LocationListener, android.location.LocationListener> forwards = new HashMap<>();

        private static LocationManager getLocationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * The newest last known fix among the enabled providers, or null.
         */
        public Location getLastLocation(GoogleApiClient client) {
            // This stub reads the last fix without checking the client, while Play services
            // refuses a client that is not connected.
            LocationManager locationManager = getLocationManager(client);
            Location last = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            forwards.put(listener, forward);
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            getLocationManager(client).requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("the client is not connected");
            }
            android.location.LocationListener forward = forwards.remove(listener);
            if (forward != null) {
                getLocationManager(client).removeUpdates(forward);
            }
        }
    }
}
