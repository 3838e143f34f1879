/*
 * Lists the monitored beacons flagged showOnMap, each loaded from the database by its address, in
 * a list whose rows can be deleted. The map icons in the action bar close this screen. The
 * add-beacon icons close it and open MainActivity. The legal-mentions text opens the site URL in a
 * browser. Tapping a row opens WarnBeaconModificationActivity for a result, and any returning
 * result rebuilds the list from the application's helpers.
 */
package com.elnetia.elnetia.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;
import com.elnetia.elnetia.ui.adapters.WarnBeaconDeletableAdapter;

import java.util.ArrayList;

/**
 * activité listant les beacons associés affichés sur la carte
 */
public class WarnBeaconAssociatedActivity extends SupportActionBarActivity {
	
	/**
	 * Passed with the modification screen; onActivityResult does not check it.
	 */
	static final int REQUEST_CODE = 12;
	ListView list;

	ArrayList<WarnBeacon> warnBeacons;

	WarnBeaconDeletableAdapter adapter;
	TextView mentionsLegales;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_associatedbeawarn);
		
		// getting the actionbar
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_associated_list, null);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);

		// en cliquant sur la MAP on ferme cette activité pour revenir sur
		// la MAP
		ImageView mapPicto = (ImageView) actionBarLayout.findViewById(R.id.actionbar_mapPicto);
		// The icon and its container get the same handler, so a tap on either one closes this
		// screen.
		LinearLayout mapIconContainer = (LinearLayout) actionBarLayout.findViewById(R.id.actionbar_mapIconContainer);


		ImageView addBeaconPicto = (ImageView) actionBarLayout.findViewById(R.id.actionbar_addBeacon);
		LinearLayout addBeaconLayout = (LinearLayout) actionBarLayout.findViewById(R.id.actionbar_addBeaconLayout);

		addBeaconPicto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish only schedules closing, so startActivity still works from this context
				// afterwards.
				WarnBeaconAssociatedActivity.this.finish();
				startActivity(new Intent(WarnBeaconAssociatedActivity.this, MainActivity.class));
			}
		});
		
		addBeaconLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WarnBeaconAssociatedActivity.this.finish();
				startActivity(new Intent(WarnBeaconAssociatedActivity.this, MainActivity.class));
			}
		});

		mapPicto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WarnBeaconAssociatedActivity.this.finish();
			}
		});

		mapIconContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WarnBeaconAssociatedActivity.this.finish();
			}
		});

		mentionsLegales = (TextView) findViewById(R.id.associatedElnetia_mentionsLegales);
		mentionsLegales.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same URL resource as MainActivity's order button.
				String url = WarnBeaconAssociatedActivity.this.getString(R.string.url_site_commander_beacon);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		list = (ListView) findViewById(R.id.associatedElnetia_list);
		initList();
	}

	private void initList() {
		// The application returns its helpers already sorted, and the list keeps that order.
		ArrayList<BlueToothHelper> bths = ((ElneTiaApplication) getApplication()).getAllMonitoredDevicesAsSortedList();
		warnBeacons = new ArrayList<WarnBeacon>();

		for (BlueToothHelper bth : bths) {
			// Only helpers flagged showOnMap are kept, for example those set by MainActivity when
			// a stored beacon is tapped.
			if (bth.showOnMap == true) {
				WarnBeacon warnBeacon = WarnBeacon.getByAddress(WarnBeaconAssociatedActivity.this, bth.address);
				warnBeacons.add(warnBeacon);
			}
		}

		// A new adapter over a new list is built on each call, which discards any deletions made
		// in the old list.
		adapter = new WarnBeaconDeletableAdapter(WarnBeaconAssociatedActivity.this, warnBeacons);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object tag = view.getTag();
				if (tag != null) {
					WarnBeacon warnBeacon = (WarnBeacon) tag;
					if (warnBeacon != null) {
						Intent i = new Intent(WarnBeaconAssociatedActivity.this, WarnBeaconModificationActivity.class);
						i.putExtra("BEACON_ID", warnBeacon.id);
						// The database id identifies the beacon to edit; the result comes back
						// through onActivityResult.
						startActivityForResult(i, REQUEST_CODE);
					}
				}
			}
		});
	}

	/**
	 * The list is rebuilt whatever the request or result code, so any edit or deletion is
	 * reflected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// au cas où un beacon a été modifié ou supprimé
		initList();
	}
}
