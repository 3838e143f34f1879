/*
 * Lists the beacons reported by BluetoothService and lets the user connect to one. onResume
 * registers three receivers, starts an empty list, asks the service to force a scan and binds a
 * new adapter. The devices-info and detected-devices broadcasts add missing beacons, taken from
 * the database when stored or else created, and update their RSSI; devices-info also updates
 * battery level, then the list is resorted and redrawn. Tapping a row shows a progress dialog and
 * asks the service to connect. The connected broadcast closes the dialog and opens association for
 * unstored beacons or the map for stored ones.
 */
package com.elnetia.elnetia.ui.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.DebugUtilities;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;
import com.elnetia.elnetia.service.BluetoothService;
import com.elnetia.elnetia.ui.adapters.WarnBeaconAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * activité qui liste les beacons détectés et permet de s'y connecter
 */
public class MainActivity extends ActionBarActivity {

	static final String TAG = "MainActivity";
	static final int MENU_CONFIGURATION = 12;
	
	ProgressDialog progressDialog;
	ListView beaconList;

	/**
	 * Recreated on each onResume; both list receivers and the adapter work on this list, so init
	 * must run after it is replaced.
	 */
	ArrayList<WarnBeacon> warnBeacons = null;
	WarnBeaconAdapter warnBeaconAdapter = null;
	
	
	/**
	 * Guards registration so that onPause, finish and onDestroy can all call unregisterReceivers;
	 * unregistering a receiver twice throws IllegalArgumentException.
	 */
	boolean receiversRegistered = false;

	private BroadcastReceiver broadcastReceiverForDevicesInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null && intent.hasExtra("EXTRA_DEVICES_INFO")) {
				// Each entry is a serialized description, so the address is extracted before
				// looking up the application's helper.
				String[] addresses = intent.getStringArrayExtra("EXTRA_DEVICES_INFO");
				if (addresses != null) {
					boolean needToUpdateAdapter = false;
					for (int i=0;i<addresses.length;i++) {
						BlueToothHelper bth = ((ElneTiaApplication) getApplication()).getBluetoothHelperFromAddress(BlueToothHelper.extractAddressFromSerialized(addresses[i]));
						
						WarnBeacon wb = getWarnBeaconInList(bth.address);
						// Lookup order: beacons already shown, then the database, then a new
						// unsaved WarnBeacon carrying only the address.
						if (wb == null) {// nous essayons de le récupérer en db
							needToUpdateAdapter = true;
							wb = getWarnBeaconInDb(bth.address);
							if (wb == null) {// nous sommes obligés d'en créer un
												// dans la liste
								wb = new WarnBeacon(MainActivity.this);
								wb.address = bth.address;
							}
							addBeacon(wb);
						}

						int rssi = bth.getRSSI();
						// Only real changes mark the list dirty, so a broadcast repeating the same
						// values skips the final sort and redraw.
						if (wb.getRSSI() != rssi) {
							wb.setRSSI(rssi);
							needToUpdateAdapter=true;
						}
						if (wb.batteryLevel != bth.getBatteryLevel()) {
							wb.batteryLevel = bth.getBatteryLevel();
							needToUpdateAdapter=true;
						}
					}
					
					if (needToUpdateAdapter) {
						// Sorted once after all entries are updated, so that changed values are
						// reflected in the WarnBeacon comparator order.
						Collections.sort(warnBeacons,WarnBeacon.getComparator());
						warnBeaconAdapter.notifyDataSetChanged();
					}
					
				}

			}
		}
	};
	
	
	private BroadcastReceiver broadcastReceiverForDetectedDevices = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null && intent.hasExtra("EXTRA_DETECTED_DEVICES")) {
				String[] addresses = intent.getStringArrayExtra("EXTRA_DETECTED_DEVICES");
				if (addresses != null) {
					boolean needToUpdateAdapter = false;
					// Same merge as the devices-info receiver, except that battery level is not
					// copied here.
					for (String element : addresses) {
						BlueToothHelper bth = ((ElneTiaApplication) getApplication()).getBluetoothHelperFromAddress(BlueToothHelper.extractAddressFromSerialized(element));
						
						WarnBeacon wb = getWarnBeaconInList(bth.address);
						if (wb == null) {// nous essayons de le récupérer en db
							wb = getWarnBeaconInDb(bth.address);
							if (wb == null) {// nous sommes obligés d'en créer un
												// dans la liste
								wb = new WarnBeacon(MainActivity.this);
								wb.address = bth.address;
							}
							addBeacon(wb);
							needToUpdateAdapter = true;
						}

						int rssi = bth.getRSSI();
						if (wb.getRSSI() != rssi) {
							wb.setRSSI(rssi);
							needToUpdateAdapter = true;
						}
					}
					if (needToUpdateAdapter) {
						Collections.sort(warnBeacons,WarnBeacon.getComparator());
						warnBeaconAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	private BroadcastReceiver broadcastReceiverForConnectedDevices = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Hidden on every connected broadcast, even one without an address or for a beacon not
			// in the list, so the dialog from a row tap is always closed.
			hideProgressDialog();
			
			if (intent.getExtras() != null && intent.hasExtra("EXTRA_DEVICE_ADDRESS")) {
				String address = intent.getStringExtra("EXTRA_DEVICE_ADDRESS");
				if (address != null) {
					WarnBeacon beacon = getWarnBeaconInList(address);


					if (beacon != null) {

						// beacon pas encore enregistré en db : on l'associe
						if (beacon.id == WarnBeacon.NO_ID) {
							// NO_ID marks a beacon not yet stored: the association screen receives
							// its address, whereas a stored beacon opens the map with its database
							// id.
							Intent i = new Intent(MainActivity.this, AssociationActivity.class);
							i.putExtra("BEACON_ADDRESS", beacon.address);
							startActivity(i);
						} else {
							Intent i = new Intent(MainActivity.this, MapActivity.class);
							i.putExtra("BEACON_ID", beacon.id);
							startActivity(i);
						}
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// getting the actionbar
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_main,
				null);		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// The custom view is only shown with this enabled; hiding home and title leaves the bar to
		// the inflated layout.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);

		final TextView back = (TextView) actionBarLayout.findViewById(R.id.actionbar_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.finish();
			}
		});
		ImageView settings = (ImageView) actionBarLayout.findViewById(R.id.actionbar_settings);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ConfigurationActivity.class));
			}
		});

		beaconList = (ListView) findViewById(R.id.main_list);

		Button commanderBeacon = (Button) findViewById(R.id.main_commanderBeacon);
		commanderBeacon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = MainActivity.this.getString(R.string.url_site_commander_beacon);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		// onResume calls this again, and the flag turns the second registration into a no-op.
		registerReceivers();
	}
	
	
	private void registerReceivers() {
		if (!receiversRegistered) {
			// Pour récupérer la liste des devices disponibles
			IntentFilter intentFilterDevicesInfo = new IntentFilter("ACTION_DEVICES_INFO");
			registerReceiver(broadcastReceiverForDevicesInfo, intentFilterDevicesInfo);

			IntentFilter detectedDevicesIntentFilter = new IntentFilter("ACTION_DEVICE_DETECTED");
			registerReceiver(broadcastReceiverForDetectedDevices, detectedDevicesIntentFilter);
			
			IntentFilter connectedDeviceIntentFilter = new IntentFilter("ACTION_DEVICE_CONNECTED");
			registerReceiver(broadcastReceiverForConnectedDevices, connectedDeviceIntentFilter);
			
			receiversRegistered = true;
		}
	}
	
	private void unregisterReceivers() {
		if (receiversRegistered) {
			unregisterReceiver(broadcastReceiverForDevicesInfo);
			unregisterReceiver(broadcastReceiverForDetectedDevices);
			unregisterReceiver(broadcastReceiverForConnectedDevices);
			
			receiversRegistered = false;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void init() {
			// Runs on every resume with the new list, so the adapter and click listener are
			// replaced each time.
			warnBeaconAdapter = new WarnBeaconAdapter(MainActivity.this, warnBeacons);
			beaconList.setAdapter(warnBeaconAdapter);
			
			
			beaconList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Shown before the connect request; the connected receiver dismisses it.
					showProgressDialog();

					// The beacon is read from the clicked row's tag rather than from the position.
					Object tag = view.getTag();
					if (tag != null) {
						WarnBeacon beacon = (WarnBeacon) tag;
						if (beacon != null) {
							
							Intent i = new Intent(MainActivity.this, BluetoothService.class);
							i.putExtra("ACTION_CONNECT_DETECTED_DEVICE", beacon.address);

							DebugUtilities.debug(MainActivity.this,TAG,"mainActivity.init will start service");
							startService(i);
							
							// Stored beacons get showOnMap set on their helper, which is the flag
							// WarnBeaconAssociatedActivity filters on.
							if (beacon.id != WarnBeacon.NO_ID) {
								BlueToothHelper b = ((ElneTiaApplication)getApplication()).getBluetoothHelperFromAddress(beacon.address);
								if (b!=null)
									b.showOnMap = true;
							}
						}
					}
				}
			});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
		
		((ElneTiaApplication)getApplication()).unregisterForService(TAG);
	}
	
	@Override
	public void finish() {
		// dès que l'on sort de cette activité on n'écoute plus les receivers
		super.finish();
		// Receivers are dropped as soon as finish is called, so broadcasts arriving before onPause
		// cannot update the list or open another screen.
		unregisterReceivers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Receivers are only active while the activity is in the foreground; onResume registers
		// them again.
		unregisterReceivers();
	}

	@Override
	public void onResume() {
		super.onResume();

		registerReceivers();
		
		
		// The list starts empty on each resume and is refilled by the broadcasts that follow the
		// forced scan.
		warnBeacons = new ArrayList<WarnBeacon>();
		
		
		
		// forcer le rescan au lancement
		Intent intent = new Intent(this, BluetoothService.class);
		// Asks BluetoothService for a new scan instead of waiting for its next one.
		intent.putExtra("ACTION_FORCE_SCAN", true);
		DebugUtilities.debug(this,TAG,"mainActivity.onResume will start service");
		startService(intent);
		
		init();


		((ElneTiaApplication) getApplication()).registerForService(TAG);
		
	}

	
	/**
	 * Sorts and redraws right away, so a new beacon appears in order even before the receiver
	 * finishes its loop.
	 */
	private void addBeacon(WarnBeacon beacon) {
		warnBeacons.add(beacon);
		Collections.sort(warnBeacons, WarnBeacon.getComparator());
		
		warnBeaconAdapter.notifyDataSetChanged();
	}

	private WarnBeacon getWarnBeaconInList(String address) {
		for (WarnBeacon beacon : warnBeacons) {
			// Entries without an address are skipped; the match is an exact, case-sensitive string
			// comparison.
			if (beacon.address != null && beacon.address.equals(address))
				return beacon;
		}
		return null;
	}

	private WarnBeacon getWarnBeaconInDb(String address) {
		// Callers treat a null result as a beacon not stored in the database.
		return WarnBeacon.getByAddress(MainActivity.this, address);
	}

	private void showProgressDialog() {
		// TODO : rajouter traduction
		if (progressDialog == null) {
			// Built once and reused for every tap.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Veuillez patienter");
			progressDialog.setMessage("Connexion en cours");
		}
		progressDialog.show();
	}

	private void hideProgressDialog() {
		// The checks let this run when no dialog was ever created or it is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
