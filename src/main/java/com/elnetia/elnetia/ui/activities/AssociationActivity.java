package com.elnetia.elnetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;
import com.elnetia.elnetia.ui.fragments.AssociationGetAvatarFragment;
import com.elnetia.elnetia.ui.fragments.AssociationGetDistanceFragment;
import com.elnetia.elnetia.ui.fragments.AssociationGetNameFragment;

/**
 * Activity for the association of a warn beacon
 * <p/>
 * In this activity, the different fragments can appear:
 * - AssociationGetNameFragment for association - Get the name
 * - AssociationGetAvatarFragment for association - Get the avatar
 * - AssociationGetDistanceFragment for association - Get the distance
 */


public class AssociationActivity extends SupportActionBarActivity {

    //region FRAGMENTS FLAGS
    /*
     * Flags which will be used for accessing datas those fragments
     */

    public static final int FRAGMENT_NAME = 1;
    public static final int FRAGMENT_AVATAR = 2;
    public static final int FRAGMENT_DISTANCE = 3;
    //endregion

    //region BUNDLE KEY
    /*
     * Keys which will be used among datas on Bundle
     */

    final String CURRENT_FRAGMENT = "CURRENTFRAGMENT";
    final String DATA_NAME = "DATANAME";
    final String DATA_AVATAR = "DATAAVATAR";
    final String DATA_DISTANCE = "DATADISTANCE";
    //endregion

    //region FIELDS

    /*
     * Store the name provided from the fragment 1 (Name selection)
     */
    private String dataName = null;

    /*
     * Store the Avatar provided from the fragment 2 (Avatar selection)
     */
    private String dataAvatar = null;

    /*
     * Store the distance provided from the fragment 3 (Distance description)
     */
    private String dataDistance = null;

    /*
     * This property is used to store the current selected fragment
     * It will be used for restoring saved instance states
     */
    private int currentFragment = -1;

    /*
     * Address of the beacon being associated
     */
    private String beaconAddress;

    //endregion

    //region LIFECYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_association);

        ViewGroup customView = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_association, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);

        TextView back_button = (TextView) customView.findViewById(R.id.actionbar_back);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager fm = getSupportFragmentManager();
                // Every step, including the first, is on the back stack. One entry means only the
                // name step is shown, and popping it would leave the placeholder empty, so the
                // activity finishes instead.
                if (fm.getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
            }
        });

        TextView cancel_button = (TextView) customView.findViewById(R.id.actionbar_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without this extra, beaconAddress stays null and the beacon is saved with a null
        // address. It is not kept in the saved state; recreation reads it from the intent again.
        Intent i = getIntent();
        if (i.getExtras() != null) {
            if (i.hasExtra("BEACON_ADDRESS")) {
                beaconAddress = i.getStringExtra("BEACON_ADDRESS");
            }
        }

        // Only on first creation: on recreation the fragment manager restores the steps that were
        // shown, and they read the answers back when their views are built, before
        // onRestoreInstanceState runs.
        if (savedInstanceState == null) {
            Fragment f = new AssociationGetNameFragment();
            loadFragment(f);
        } else {
            dataName = savedInstanceState.getString(DATA_NAME);
            dataAvatar = savedInstanceState.getString(DATA_AVATAR);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Adds rather than replaces, so earlier steps stay underneath and popBackStack reveals the
     * previous one.
     */
    private void loadFragment(Fragment f) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.association_fragmentPlaceHolder, f);
        fragmentTransaction.addToBackStack(f.toString());
        fragmentTransaction.commit();


    }

    /*
     * This is the override of parent activity method for activity result
     * On the avatar step's photo request code, it refreshes the avatar place holder of the avatar fragment
     * so that it shows the last added avatar
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The photo is the only request handled, and only while the avatar step is the one on top
        // of the placeholder.
        if (requestCode == AssociationGetAvatarFragment.PHOTO_REQUESTCODE) {

            Fragment f = getSupportFragmentManager().findFragmentById(R.id.association_fragmentPlaceHolder);
            if (f instanceof AssociationGetAvatarFragment) {
                AssociationGetAvatarFragment aF = (AssociationGetAvatarFragment) f;
                aF.setShowLastAdded(true);
                aF.initAvatarPlaceHolder();
            }
        }

    }

    //endregion

    /**
     * This is the main method between fragments and the parent
     * It stores the value provided by a fragment and loads the next fragment, or saves the beacon after the last one
     */
    public void getFragmentDataAndJumpToNext(int fragmentId, String data) {

        // Records the step just completed, not the one shown; restoring reopens the step after it.
        currentFragment = fragmentId;

        switch (fragmentId) {

            case FRAGMENT_NAME:

                this.dataName = data;

                Fragment a = new AssociationGetAvatarFragment();
                loadFragment(a);
                break;

            case FRAGMENT_AVATAR:

                this.dataAvatar = data;

                Fragment f = new AssociationGetDistanceFragment();
                loadFragment(f);
                break;

            case FRAGMENT_DISTANCE:

                this.dataDistance = data;

                validateAndJump(); // This will create and save the warnbeacon entity and go to the MapActivity to view it

                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save UI state changes to the savedInstanceState.

        savedInstanceState.putInt(CURRENT_FRAGMENT, currentFragment);
        savedInstanceState.putString(DATA_NAME, dataName);
        savedInstanceState.putString(DATA_AVATAR, dataAvatar);
        savedInstanceState.putString(DATA_DISTANCE, dataDistance);

        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Restore UI state from the savedInstanceState.
        if (savedInstanceState != null) {

            currentFragment = savedInstanceState.getInt(CURRENT_FRAGMENT);
            dataName = savedInstanceState.getString(DATA_NAME);
            dataAvatar = savedInstanceState.getString(DATA_AVATAR);
            dataDistance = savedInstanceState.getString(DATA_DISTANCE);

            // -1 means no step has been completed yet. The steps that were shown are already
            // restored by the fragment manager, so the next one is pushed only when none came back.
            if (currentFragment != -1 && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                switch (currentFragment) {
                    case FRAGMENT_NAME:
                        loadFragment(new AssociationGetAvatarFragment());
                        break;
                    case FRAGMENT_AVATAR:
                        loadFragment(new AssociationGetDistanceFragment());
                        break;
                    case FRAGMENT_DISTANCE:
                        // All three answers were given, so restoring saves the beacon and leaves
                        // the activity.
                        validateAndJump();
                        break;
                }
            }
        }
    }

    //region Accessors
    @Override
    public void onBackPressed() {
        // Same rule as the custom back button: the first step is never popped.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    public String getDataName() {
        return dataName;
    }

    public String getDataAvatar() {
        return dataAvatar;
    }
    //endregion

    /**
     * Saves the new warn beacon, updates its cached bluetooth helper and opens the MapActivity
     */

    private void validateAndJump() {
        WarnBeacon warnBeacon = new WarnBeacon(this);
        warnBeacon.name = dataName;
        warnBeacon.avatar = dataAvatar;
        warnBeacon.distance = dataDistance;
        warnBeacon.address = beaconAddress;

        // The helper and the map intent below read warnBeacon.id, so they must run after save().
        warnBeacon.save();

        Utilities.sendAnalyticsEvent(this, "Association", "Action", "Appairage");

        // No helper may be cached for this address; then only the database row is written.
        BlueToothHelper blueToothHelper = ((ElneTiaApplication) getApplication()).getBluetoothHelperFromAddress(warnBeacon.address);
        if (blueToothHelper != null) {
            blueToothHelper.id = warnBeacon.id;
            blueToothHelper.showOnMap = true;

            blueToothHelper.name = warnBeacon.name;
            blueToothHelper.avatar = warnBeacon.avatar;
            blueToothHelper.distance = warnBeacon.distance;

            blueToothHelper.batteryLevel = -1;
        }

        Intent i = new Intent(this, MapActivity.class);
        i.putExtra("BEACON_ID", warnBeacon.id);
        startActivity(i);

        // Finishing keeps the association steps off the back stack when leaving the map.
        finish();
    }

}
