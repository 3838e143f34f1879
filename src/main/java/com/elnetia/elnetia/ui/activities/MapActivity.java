/*
 * Shows the phone's position on a map with an avatar marker for each monitored beacon placed
 * around it, plus a panel with the name, RSSI, battery and alarm state of one selected beacon held
 * in currentBeacon. Fixes from the fused location client arrive in onLocationChanged, which
 * redraws the centre marker and places the avatar markers from the slots in avatarMarkers.
 * Broadcasts from the Bluetooth service refresh the panel, drop a deleted beacon's marker, or
 * reset the ring button, while the panel's buttons send intents back to BluetoothService. Each
 * onResume discards the map and marker slots and reconnects the client, so drawing restarts on the
 * next fix; onPause stops updates and disconnects.
 */
package com.elnetia.elnetia.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.DebugUtilities;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;
import com.elnetia.elnetia.service.BluetoothService;
import com.elnetia.elnetia.ui.components.MapAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Location callbacks come from the fused location client built in onCreate; device alerts arrive
 * through the onAlarmUser hook of the parent class.
 */
public class MapActivity extends DevicesReceiverActivity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private GoogleApiClient googleApiClient;
    static final String TAG = "MapActivity";

    TextView whereIsName;
    TextView rssiLevel;
    TextView batteryLevel;
    ImageView batteryImage;
    TextView ringButton;
    TextView alertModeInfo;
    TextView connectedDevices;
    TextView alertActivation;
    ImageView menu;
    /**
     * Beacon whose details fill the panel and whose state picks the centre marker icon;
     * BlueToothHelper values are stored here as well, so that type can be assigned to WarnBeacon.
     */
    WarnBeacon currentBeacon;
    /**
     * Guards registration so the three receivers are registered once and unregistered once,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    boolean receiverRegistered = false;
    LinearLayout menuContainer;
    LinearLayout avatarListContainer;
    LinearLayout infoContainer;
    ImageView avatarContainer;

    /**
     * One slot per monitored device, filled in order of the sorted device list, counting only
     * devices shown on the map; an empty slot means that device has no marker yet.
     */
    BluetoothHelperMarker[] avatarMarkers;

    /**
     * Marker at the phone's own position, replaced on every location fix.
     */
    Marker mainMarker;
    /**
     * Remembered so updateIndicators can redraw with the latest position when no new fix has
     * arrived; null until the first fix.
     */
    Location lastKnownLocation;
    /**
     * Set asynchronously once the map fragment is ready; while it is null, onLocationChanged draws
     * nothing.
     */
    private GoogleMap map;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
            {
                // A device-info broadcast only refreshes the panel and redraws at the last known
                // position.
                MapActivity.this.updateIndicators();
            }
    };

    private BroadcastReceiver broadCastReceiverBeaconDeleted = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.hasExtra("EXTRA_DEVICE_ADDRESS")) {

                String address = intent.getStringExtra("EXTRA_DEVICE_ADDRESS");
                if (address != null) {
                    int indexBlueToothMarker = -1;
                    // Scans every slot without breaking, so if two slots share the address the
                    // last one is removed.
                    for (int i = 0; i < avatarMarkers.length; i++)
                    {
                        if (avatarMarkers[i] != null && avatarMarkers[i].address != null && avatarMarkers[i].address.equals(address))
                        {
                            indexBlueToothMarker = i;
                        }
                    }
                    if (indexBlueToothMarker != -1)
                    {
                        avatarMarkers[indexBlueToothMarker].marker.remove();
                        // Emptying the slot lets a later location fix create a new entry in this
                        // position.
                        avatarMarkers[indexBlueToothMarker] = null;
                    }
                    // When the deleted beacon was the selected one, another shown beacon is
                    // picked, or the activity closes if none remains.
                    if (currentBeacon != null && address.equals(currentBeacon.address))
                    {
                        currentBeacon = null;
                        retrieveNextCurrentBeacon();
                    }
                    // Clears every marker from the map, including the centre marker; the next
                    // location fix draws the centre marker again.
                    map.clear();
                }
            }
        }
    };

    private BroadcastReceiver broadCastReceiverBeaconStopRinging = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The service broadcasts ACTION_RING_STOP when the beacon stops ringing, which puts
            // the button back to its "make it ring" look.
            resetRingButton();
        }
    };

    @Override
    public void onConnected(Bundle bundle)
    {
        // getLastLocation may return null when no fix is cached; in that case the map waits for
        // the first fix from the update request.
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null)
            onLocationChanged(location);
        // The client is connected at this point, so setupLocationUpdates takes its request branch.
        setupLocationUpdates();
    }

    /**
     * Requests high-accuracy fixes every second; if the client is not yet connected it connects
     * instead, and onConnected then calls this again to make the request.
     */
    private void setupLocationUpdates()
    {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        else
            googleApiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }

    @Override
    protected void onAlarmUser(String address)
    {
        // Selects the device that raised the alarm, so the panel and marker show the device the
        // user is being warned about.
        currentBeacon = ((ElneTiaApplication) this.getApplication()).getBluetoothHelperFromAddress(address);
        updateIndicators();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // onCreate runs once per instance, so this check only matters if the client were created
        // somewhere earlier.
        if (googleApiClient == null)
        {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.actionbar_map, null);

        ActionBar actionBar = getSupportActionBar();
        // Hides the default title and home icon so only the custom action-bar layout is shown.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);

        ImageView add = (ImageView) actionBarLayout.findViewById(R.id.actionbar_addBeacon);
        LinearLayout addLayout = (LinearLayout) actionBarLayout.findViewById(R.id.actionbar_addBeaconLayout);

        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both the add icon and its surrounding layout close this screen and return to the
                // previous activity.
                finish();
            }
        });

        addLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });


        menu = (ImageView) actionBarLayout.findViewById(R.id.actionbar_menu);

        whereIsName = (TextView) findViewById(R.id.map_whereIsName);
        rssiLevel = (TextView) findViewById(R.id.map_rssi);
        batteryLevel = (TextView) findViewById(R.id.map_batteryLevel);
        batteryImage = (ImageView) findViewById(R.id.map_batteryImage);
        ringButton = (TextView) findViewById(R.id.map_ringButton);
        alertModeInfo = (TextView) findViewById(R.id.map_alertModeInfo);
        avatarContainer = (ImageView) findViewById(R.id.map_avatarContainer);
        alertActivation = (TextView) findViewById(R.id.map_alertActivation);
        connectedDevices = (TextView) actionBarLayout.findViewById(R.id.actionbar_connectedDevices);
        menuContainer = (LinearLayout) actionBarLayout.findViewById(R.id.actionbar_menuContainer);
        avatarListContainer = (LinearLayout) findViewById(R.id.map_avatarListContainer);
        infoContainer = (LinearLayout) findViewById(R.id.map_infoLayout);

        Intent intent = getIntent();
        if (intent.getExtras() != null && intent.hasExtra("BEACON_ID"))
        {
            // -1 is the fallback id when the extra holds no long; what getById returns for it is
            // decided in WarnBeacon.
            currentBeacon = WarnBeacon.getById(this, intent.getLongExtra("BEACON_ID", -1));
        }

        ringButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button changes to its "stop ringing" look before the service is asked to
                // ring; resetRingButton restores it when ACTION_RING_STOP arrives.
                if (currentBeacon != null)
                {
                    ringButton.setText(R.string.arretez_la_sonnerie);
                    ringButton.setBackgroundColor(MapActivity.this.getResources().getColor(R.color.elnetia_map_footer_left));
                    ringButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.stopson, 0);

                    Intent intentRing = new Intent(MapActivity.this,
                            BluetoothService.class);
                    intentRing.putExtra("ACTION_RING_ADDRESS_SHORT", currentBeacon.address);
                    DebugUtilities.debug(MapActivity.this, TAG, "ringButton will start service");
                    MapActivity.this.startService(intentRing);
                }
            }
        });


        alertActivation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (currentBeacon != null)
                {
                    // While the phone itself is sounding an alert, this button silences the phone
                    // instead of toggling the beacon alarm.
                    if (isSmartphoneIsRinging())
                    {
                        stopSound();
                        stopVibrate();
                    }
                    else
                    {
                        BlueToothHelper bluetoothHelper = ((ElneTiaApplication) MapActivity.this.getApplication())
                                .getBluetoothHelperFromAddress(currentBeacon.address);

                        int messageButton;
                        int messageMenu;
                        int background;
                        int backgroundInverse;
                        // The button label and colour show the action a press will take next, and
                        // the info panel takes the opposite colour to show the current state; for
                        // example, deactivating makes the button green with "activate" and the
                        // panel red.
                        if (bluetoothHelper.getAlarmIsActive())
                        {
                            Intent intentDesactivation = new Intent(MapActivity.this,
                                    BluetoothService.class);
                            intentDesactivation.putExtra("ACTION_DESACTIVATE_ALARM", currentBeacon.address);
                            MapActivity.this.startService(intentDesactivation);

                            DebugUtilities.debug(MapActivity.this, TAG, "alertActivation will start service");
                            messageButton = R.string.activer_alerte;
                            messageMenu = R.string.alerte_desactive;
                            background = MapActivity.this.getResources().getColor(R.color.elnetiaGreen);
                            backgroundInverse = MapActivity.this.getResources().getColor(R.color.elnetiaRed);
                        }
                        else
                        {
                            Intent intentActivation = new Intent(MapActivity.this,
                                    BluetoothService.class);
                            intentActivation.putExtra("ACTION_ACTIVATE_ALARM", currentBeacon.address);
                            DebugUtilities.debug(MapActivity.this, TAG, "alertActivation 2 will start service");
                            MapActivity.this.startService(intentActivation);

                            messageButton = R.string.desactiver_alerte;
                            messageMenu = R.string.alerte_activte;
                            background = MapActivity.this.getResources().getColor(R.color.elnetiaRed);
                            backgroundInverse = MapActivity.this.getResources().getColor(R.color.elnetiaGreen);
                        }

                        alertActivation.setText(messageButton);
                        alertModeInfo.setText(messageMenu);
                        alertActivation.setBackgroundColor(background);
                        infoContainer.setBackgroundColor(backgroundInverse);
                    }
                }
            }
        });

        View.OnClickListener menuOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The avatar strip is emptied before the device list opens; new avatars are only
                // added when a marker slot is created, which happens after onResume allocates
                // fresh slots.
                avatarListContainer.removeAllViews();
                startActivity(new Intent(MapActivity.this, WarnBeaconAssociatedActivity.class));
            }
        };

        avatarContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleAvatarListContainer();
            }
        });

        menuContainer.setOnClickListener(menuOnClickListener);
        menu.setOnClickListener(menuOnClickListener);
        connectedDevices.setOnClickListener(menuOnClickListener);

        // Action strings the Bluetooth service broadcasts: device info refreshes the panel, beacon
        // deletion removes a marker, ring stop resets the ring button.
        IntentFilter intentFilter = new IntentFilter("ACTION_DEVICES_INFO");
        IntentFilter deleteIntentFilter = new IntentFilter("ACTION_BEACON_DELETED");
        IntentFilter stopRingingIntentFilter = new IntentFilter("ACTION_RING_STOP");

        if (!receiverRegistered)
        {
            this.registerReceiver(broadcastReceiver, intentFilter);
            this.registerReceiver(broadCastReceiverBeaconDeleted, deleteIntentFilter);
            this.registerReceiver(broadCastReceiverBeaconStopRinging, stopRingingIntentFilter);
            receiverRegistered = true;
        }

        // Debug builds show the battery level as a number instead of the battery image.
        if (getString(R.string.build_type).equals("debug"))
        {
            batteryLevel.setVisibility(View.VISIBLE);
            batteryImage.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        ((ElneTiaApplication) MapActivity.this.getApplication())
                .registerForService(TAG);
        // Forgetting the map makes initMap request it again, so setupMap reinstalls its settings
        // and listeners on every resume.
        map = null;
        initMap();
        // Fresh empty slots mean every avatar marker is recreated on the next location fix.
        initAvatarsMarkers();
        // Connecting triggers onConnected, which reads the last location and starts periodic
        // updates.
        googleApiClient.connect();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ((ElneTiaApplication) MapActivity.this.getApplication())
                .unregisterForService(TAG);
        // Updates are removed while the client is still connected, which is why this comes before
        // disconnect(). A client still connecting has none to remove.
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        googleApiClient.disconnect();
    }

    private void initAvatarsMarkers()
    {
        // Sizes the slots by the total number of monitored devices, including those not shown on
        // the map, so every shown device fits.
        avatarMarkers = new BluetoothHelperMarker[((ElneTiaApplication) this.getApplication()).getAllMonitoredDevices().size()];
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // finish() may already have unregistered the receivers; the flag stops a second unregister
        // here.
        if (receiverRegistered)
        {
            this.unregisterReceiver(broadcastReceiver);
            this.unregisterReceiver(broadCastReceiverBeaconDeleted);
            this.unregisterReceiver(broadCastReceiverBeaconStopRinging);
            receiverRegistered = false;
        }
        ((ElneTiaApplication) MapActivity.this.getApplication())
                .unregisterForService(TAG);
    }

    @Override
    public void finish()
    {
        super.finish();

        // Unregistering here stops broadcasts from reaching the activity while it is closing; the
        // flag keeps onDestroy from repeating it.
        if (receiverRegistered)
        {
            this.unregisterReceiver(broadcastReceiver);
            this.unregisterReceiver(broadCastReceiverBeaconDeleted);
            this.unregisterReceiver(broadCastReceiverBeaconStopRinging);
            receiverRegistered = false;
        }

        ((ElneTiaApplication) MapActivity.this.getApplication())
                .unregisterForService(TAG);
    }

    /**
     * Does nothing while no beacon is selected. Otherwise it fills the panel from the monitored
     * device whose address matches currentBeacon and counts the devices shown on the map for the
     * action-bar counter.
     */
    private void updateIndicators()
    {
        if (currentBeacon != null)
        {
            int monitoredDevices = 0;
            for (BlueToothHelper blueToothHelper : ((ElneTiaApplication) this.getApplication()).getAllMonitoredDevices()
                    .values())
            {
                if (blueToothHelper.address.equals(currentBeacon.address))
                {
                    whereIsName.setText(String.format(getString(R.string.ou_se_trouve), blueToothHelper.name));
                    // The avatar file is loaded from external asset storage and cropped to a
                    // circle before display.
                    avatarContainer.setImageBitmap(Utilities.circlizeIt(Utilities.getBitmapFromExternalAssetsStorage(this, blueToothHelper.avatar)));

                    int rssiValue = blueToothHelper.getRSSI();
                    rssiLevel.setText(String.format(getString(R.string.rssi), rssiValue));

                    // Appends a percent sign to the raw level, for example 80 becomes "80 %"; the
                    // drawable is picked from the same value by Utilities.
                    batteryLevel.setText(String.valueOf(blueToothHelper.batteryLevel) + " %");
                    batteryImage.setImageDrawable(getResources()
                            .getDrawable(Utilities.getBatteryDrawable(blueToothHelper.batteryLevel)));
                }

                if (blueToothHelper.showOnMap)
                    monitoredDevices++;
            }

            connectedDevices.setText(String.valueOf(monitoredDevices));
            // Redraws at the last known position so the centre marker icon follows the selected
            // beacon's state; while no fix has arrived this call draws nothing.
            onLocationChanged(lastKnownLocation);
        }

    }

    /**
     * Restores the idle ring button; the background colour is the same one the ringing state uses,
     * so only the text and icon change.
     */
    private void resetRingButton()
    {
        ringButton.setText(R.string.faire_sonner_son_elnetia);
        ringButton.setBackgroundColor(getResources().getColor(R.color.elnetia_map_footer_left));
        ringButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.bell, 0);
    }

    /**
     * Requests the map asynchronously; setupMap runs once the fragment delivers it.
     */
    private void initMap()
    {
        if (map == null)
        {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                    R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    setupMap();
                }
            });
        }
    }

    private void setupMap()
    {
        if (map == null)
        {
            Log.e(TAG, "Error, map object is null");
        }
        else
        {
            // Removes any markers from a previous session before the listeners are reinstalled.
            map.clear();
            map.getUiSettings().setZoomControlsEnabled(false);
            // Scrolling is turned off here and again on every fix, so the user's position stays
            // centred.
            map.getUiSettings().setScrollGesturesEnabled(false);

            map.setInfoWindowAdapter(new MapAdapter(this));
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
            {
                @Override
                public boolean onMarkerClick(Marker marker)
                {
                    int indexBlueToothMarker = -1;
                    // Finds the slot holding the tapped marker; the centre marker matches no slot
                    // and changes nothing.
                    for (int i = 0; i < avatarMarkers.length; i++)
                    {
                        if (avatarMarkers[i] != null && marker.equals(avatarMarkers[i].marker))
                        {
                            indexBlueToothMarker = i;
                        }
                    }

                    if (indexBlueToothMarker != -1)
                    {
                        BlueToothHelper bluetoothHelper = ((ElneTiaApplication) MapActivity.this.getApplication())
                                .getBluetoothHelperFromAddress(avatarMarkers[indexBlueToothMarker].address);
                        if (bluetoothHelper != null)
                        {
                            currentBeacon = bluetoothHelper;
                            updateIndicators();
                        }
                    }
                    // Returning false keeps the map's default handling of the tap, which centres
                    // on the marker and shows its info window.
                    return false;
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (location != null)
        {
            if (map != null)
            {
                // The array length comes from the full device map and is compared with the sorted
                // list size; when they differ, the slots are rebuilt and the map is cleared so all
                // markers are drawn anew.
                if (avatarMarkers.length != ((ElneTiaApplication) this.getApplication()).getAllMonitoredDevicesAsSortedList().size())
                {
                    initAvatarsMarkers();
                    map.clear();
                }
                double lat = location.getLatitude();
                double lng = location.getLongitude();

                LatLng latLng = new LatLng(lat, lng);

                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                map.getUiSettings().setScrollGesturesEnabled(false);
                // Moves the camera to the fix, then animates to zoom level 20 over 50 ms.
                map.animateCamera(CameraUpdateFactory.zoomTo(20), 50, null);

                // The previous centre marker stays on the map until the new one and all avatars
                // have been placed, and is removed at the end of this update.
                Marker oldMarker = mainMarker;
                mainMarker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromBitmap(BitmapFactory.decodeResource(getResources(), getMainMarkerForBeacon()))));

                // Centres the icon on the position instead of anchoring it at its bottom edge.
                mainMarker.setAnchor(0.5f, 0.5f);

                int position = 0;

                // Avatars are one sixth of the screen width wide, for example 180 px on a 1080 px
                // screen.
                int avatarDim = getScreenWidth() / 6;

                // position counts only shown devices, so slots are packed: with A hidden, B shown
                // and C shown, B takes slot 0 (east) and C slot 1 (north).
                for (BlueToothHelper blueToothHelper : ((ElneTiaApplication) this.getApplication()).getAllMonitoredDevicesAsSortedList())
                {
                    if (blueToothHelper.showOnMap)
                    {

                        BluetoothHelperMarker bluetoothHelperMarker = avatarMarkers[position];
                        // A new slot also adds the device's avatar to the list strip, which skips
                        // addresses it already holds.
                        if (bluetoothHelperMarker == null) {
                            bluetoothHelperMarker = new BluetoothHelperMarker();
                            bluetoothHelperMarker.address = blueToothHelper.address;
                            avatarMarkers[position] = bluetoothHelperMarker;
                            addMarkerToAvatarListContainer(blueToothHelper);
                        }
                        LatLng beaconLatLng = getLatLngForBeacon(position, lat, lng);

                        // The marker bitmap is built once per slot; later fixes only move the
                        // marker.
                        if (bluetoothHelperMarker.marker == null)
                        {
                            bluetoothHelperMarker.marker = map.addMarker(new MarkerOptions()
                                    .position(beaconLatLng)
                                    .anchor(0.5f, 0.5f)
                                    .icon(BitmapDescriptorFactory.fromBitmap(blueToothHelper.getAvatarBitmap(avatarDim))));
                        }
                        else
                        {
                            bluetoothHelperMarker.marker.setPosition(beaconLatLng);
                        }

                        position++;
                    }

                }
                if (oldMarker != null)
                    oldMarker.remove();
                // Opens the info window of the marker in slot 1, the one placed north of the user,
                // when that slot holds a marker.
                if (avatarMarkers.length > 1 && avatarMarkers[1] != null && avatarMarkers[1].marker != null)
                    avatarMarkers[1].marker.showInfoWindow();
                // Stored only after a successful redraw, so updateIndicators reuses a fix that has
                // reached the map.
                lastKnownLocation = location;
            }
        }
    }

    /**
     * Adds a clickable avatar for the device to the list strip unless a child is already tagged
     * with its address; the tag holds the address as a String, which the lookup casts back.
     */
    private void addMarkerToAvatarListContainer(final BlueToothHelper blueToothHelper)
    {
        if (avatarListContainer != null)
        {
            boolean isAlreadyThere = false;
            for (int i = 0; i < avatarListContainer.getChildCount(); i++)
            {
                View view = avatarListContainer.getChildAt(i);
                Object tag = view.getTag();

                if (tag != null)
                {
                    String address = (String) tag;
                    if (address != null)
                    {
                        if (address.equals(blueToothHelper.address))
                        {
                            isAlreadyThere = true;
                        }
                    }
                }
            }
            if (!isAlreadyThere)
            {
                ImageView avatarImage = new ImageView(this);
                avatarImage.setImageBitmap(blueToothHelper.getAvatarBitmap(getScreenWidth() / 6));
                avatarImage.setTag(blueToothHelper.address);
                avatarImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Tapping an avatar selects that device, refreshes the panel and slides
                        // the strip closed again.
                        currentBeacon = blueToothHelper;
                        updateIndicators();
                        toggleAvatarListContainer();
                    }
                });
                avatarListContainer.addView(avatarImage, avatarListContainer.getChildCount());
                // Once the strip holds more than one avatar, it is toggled now and toggled back
                // 1500 ms later, so a hidden strip is shown briefly and then hidden again.
                if (avatarListContainer.getChildCount() > 1)
                {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            toggleAvatarListContainer();
                        }
                    }, 1500);
                    toggleAvatarListContainer();
                }
            }
        }
    }

    /**
     * Visible strip: slides up by its own height over 400 ms and becomes INVISIBLE at the end.
     * Hidden strip: is moved up by its height, made visible and slides its translationY back to 0
     * over 200 ms.
     */
    private void toggleAvatarListContainer() {
        if (avatarListContainer.getVisibility() == View.VISIBLE) {
            avatarListContainer.animate().translationY(-avatarListContainer.getHeight()).setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            avatarListContainer.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            avatarListContainer.setY(avatarListContainer.getY()
                    - avatarListContainer.getHeight());

            avatarListContainer.setVisibility(View.VISIBLE);
            avatarListContainer.animate().translationY(0)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            avatarListContainer.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Returns an offset from the user's position for avatar slot 0 to 3: east, north, west, south.
     * Any other slot keeps both offsets at 0 and lands on the user's position.
     */
    private LatLng getLatLngForBeacon(int position, double startLat, double startLng)
    {
        // 120 * 120 = 14400, so maxDistance is 0.9 / 14400 = 0.0000625 degrees, about 7 m of
        // latitude.
        float zoomCorrection = 120 * 120;
        float maxDistance = 0.9f / zoomCorrection;

        float lngPos = 0;
        float latPos = 0;
        switch (position)
        {
            case 0:
                // East and west avatars sit 0.1 / 14400 ≈ 0.0000069 degrees south of the user's
                // latitude, while north and south keep the full 0.0000625 offset.
                latPos = -0.1f / zoomCorrection;
                lngPos = 1 * maxDistance;
                break;
            case 1:
                lngPos = 0;
                latPos = 1 * maxDistance;
                break;
            case 2:
                latPos = -0.1f / zoomCorrection;
                lngPos = -1 * maxDistance;
                break;
            case 3:
                lngPos = 0;
                latPos = -1 * maxDistance;
                break;
        }

        return new LatLng(startLat + latPos, startLng + lngPos);
    }

    /**
     * Returns false when there is no application, no selected beacon, or no helper for its
     * address; otherwise it uses the helper's too-far check.
     */
    private boolean isBeaconOutOfPerimeter()
    {
        boolean result = false;
        if (this.getApplication() != null)
        {
            if (currentBeacon != null)
            {
                BlueToothHelper bluetoothHelper = ((ElneTiaApplication) this.getApplication())
                        .getBluetoothHelperFromAddress(currentBeacon.address);
                if (bluetoothHelper != null)
                    result = bluetoothHelper.isBeaconTooFar();
            }
        }
        return result;
    }

    /**
     * Reads currentBeacon.address without a null check; its only caller, getMainMarkerForBeacon,
     * runs it after checking currentBeacon is not null.
     */
    private boolean isConnexionLost()
    {
        BlueToothHelper bluetoothHelper = ((ElneTiaApplication) this.getApplication())
                .getBluetoothHelperFromAddress(currentBeacon.address);
        boolean result = false;
        if (bluetoothHelper != null)
            result = bluetoothHelper.getState() == BlueToothHelper.STATE_CONNECTION_LOSS;
        return result;
    }

    /**
     * Plain marker with no selection, the OK marker when the selected beacon is in range and
     * connected, and the not-OK marker when it is too far or its connection is lost.
     */
    private int getMainMarkerForBeacon()
    {
        int result;
        if (currentBeacon == null)
            result = R.drawable.marker;

        else if (!isBeaconOutOfPerimeter() && !isConnexionLost())
            result = R.drawable.marker_ok;

        else
            result = R.drawable.marker_nok;
        return result;
    }

    /**
     * Picks the first shown device in the iteration order of the monitored-device map; with none
     * left the activity closes, otherwise location updates are requested again so the map is
     * redrawn.
     */
    private void retrieveNextCurrentBeacon()
    {
        for (BlueToothHelper bluetoothHelper : ((ElneTiaApplication) this.getApplication()).getAllMonitoredDevices().values())
        {
            if (bluetoothHelper.showOnMap)
            {
                currentBeacon = bluetoothHelper;
                break;
            }
        }
        if (currentBeacon == null)
            finish();
        else
            setupLocationUpdates();
    }

    /**
     * Inflates the marker layout and sets its image to the same state-dependent drawable used for
     * the centre marker.
     */
    private View getMarkerView()
    {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View marker = inflater.inflate(R.layout.view_marker, null);

        ImageView icon = (ImageView) marker.findViewById(R.id.marker_mainMarker);
        icon.setImageDrawable(getResources().getDrawable(getMainMarkerForBeacon()));
        return marker;
    }

    /**
     * Renders a view off screen into a bitmap by measuring and laying it out at full screen size,
     * then drawing it onto a canvas backed by an ARGB_8888 bitmap of its measured size.
     */
    private Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * -1 means the width has not been read yet; the first call caches it in pixels.
     */
    private int _screenWidth = -1;
    private int getScreenWidth()
    {
        if (_screenWidth == -1)
        {
            Display display = getWindowManager().getDefaultDisplay();
            _screenWidth = display.getWidth();
        }
        return _screenWidth;
    }

    /**
     * Pairs a device address with the map marker drawn for it, so marker taps and deletions can
     * map between the two; marker stays null until a location fix first draws it.
     */
    class BluetoothHelperMarker
    {
        String address;
        Marker marker;
    }
}
