/*
 * Edits one stored beacon: its name, avatar, near or far distance and alarm ring. The beacon is
 * loaded by the id passed in the launching intent, and onResume fills the form from it. onPause
 * and the validate button copy the form back onto it, and only the validate button saves the
 * beacon and mirrors the fields onto the live Bluetooth helper for its address. Picking the camera
 * avatar launches the camera; the photo path survives recreation through the saved state, and
 * onActivityResult makes that photo the avatar and rebuilds the avatar row.
 */
package com.elnetia.elnetia.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;
import com.elnetia.elnetia.ui.adapters.RingAdapter;
import com.elnetia.elnetia.ui.components.AvatarSelector;
import com.elnetia.elnetia.ui.components.AvatarSelectorCallback;
import com.elnetia.elnetia.ui.components.SnappingListView;

import java.io.File;
import java.util.ArrayList;

public class WarnBeaconModificationActivity extends SupportActionBarActivity implements AvatarSelectorCallback {
    static final String TAG = "ElnetiaModification";
    EditText name;
    LinearLayout avatarSelectorContainer;
    HorizontalScrollView avatarPlaceHolderScrollView;
    ArrayList<AvatarSelector> avatars;
    SnappingListView listView;

    /**
     * Loaded once in onCreate and edited in place by every listener; it stays null when the intent
     * has no BEACON_ID, and onResume, onPause and the distance listeners then skip their work.
     */
    WarnBeacon currentBeacon;
    Button validate;
    /**
     * Ring names in list order; a ring's position here is its row in the snapping list, and the
     * lowercased name also names its sound file.
     */
    ArrayList<String> rings;

    // Request code used when launching the camera for a new avatar
    static final int PHOTO_REQUESTCODE = 74;
    // This var will hold the absolute path of the file
    String photoFile = null;
    ImageView nearBackground;
    ImageView farBackground;
    TextView nearText;
    TextView farText;
    RelativeLayout nearLayout;
    RelativeLayout farLayout;
    MediaPlayer mediaPlayer;

    /**
     * Created on the first ring preview and then reused for every later preview; onDestroy
     * releases it only if it was ever created.
     */
    MediaPlayer getMediaPlayer() {
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modification_warnbeacon);

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_modification, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom bar's back arrow finishes the screen without calling save, so edits made
        // since the last save are dropped.
        actionBar.setCustomView(actionBarLayout);

        TextView back = (TextView) actionBarLayout.findViewById(R.id.actionbar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView delete = (ImageView) actionBarLayout.findViewById(R.id.actionbar_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askDeleteConfirmation();
            }
        });

        name = (EditText) findViewById(R.id.modificationWarnBeacon_name);
        avatarSelectorContainer = (LinearLayout) findViewById(R.id.modificationWarnBeacon_avatarPlaceHolder);
        avatarPlaceHolderScrollView = (HorizontalScrollView) findViewById(R.id.modificationWarnBeacon_avatarPlaceHolderScrollView);

        // dummy view to prevent edittext from getting focus
        View focus = findViewById(R.id.modificationWarnBeacon_dummyFocus);
        focus.setFocusable(true);
        focus.requestFocus();

        validate = (Button) findViewById(R.id.modificationWarnBeacon_valider);
        nearBackground = (ImageView) findViewById(R.id.associationGetDistance_nearBackground);
        nearText = (TextView) findViewById(R.id.associationGetDistance_nearText);
        farBackground = (ImageView) findViewById(R.id.associationGetDistance_farBackground);
        farText = (TextView) findViewById(R.id.associationGetDistance_farText);
        listView = (SnappingListView) findViewById(R.id.modificationWarnBeacon_sonnerie);
        nearLayout = (RelativeLayout) findViewById(R.id.associationGetDistance_nearLayout);
        farLayout = (RelativeLayout) findViewById(R.id.associationGetDistance_farLayout);

        nearBackground.setVisibility(View.INVISIBLE);
        farBackground.setVisibility(View.INVISIBLE);

        // The distance is written to the beacon as soon as it is tapped; the same listener serves
        // the text and its surrounding layout so either one can be tapped.
        View.OnClickListener nearListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentBeacon != null) {
                    currentBeacon.distance = "NEAR";
                    setSelectedDistance("NEAR");
                }
            }
        };

        View.OnClickListener farListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentBeacon != null) {
                    currentBeacon.distance = "FAR";
                    setSelectedDistance("FAR");
                }
            }
        };

        nearText.setOnClickListener(nearListener);
        farText.setOnClickListener(farListener);
        nearLayout.setOnClickListener(nearListener);
        farLayout.setOnClickListener(farListener);

        Intent intent = getIntent();
        if (intent.getExtras() != null && intent.hasExtra("BEACON_ID")) {
            // The extra is read only when present, so the -1 default is never passed for a missing
            // id.
            currentBeacon = WarnBeacon.getById(this, intent.getLongExtra("BEACON_ID", -1));
        }
        // A camera opened before a recreation still writes the photo to the file chosen then.
        if (savedInstanceState != null) {
            photoFile = savedInstanceState.getString("PHOTO_FILE");
        }

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // readForm runs first so the saved beacon and the helper below both get the name
                // and ring shown on screen.
                readForm();
                currentBeacon.save();

                // The application holds a helper only for devices it tracks; when one exists, its
                // cached name, alarm, avatar and distance are overwritten so the running
                // connection uses the new values without a reload.
                BlueToothHelper blueToothHelper = ((ElneTiaApplication) getApplication()).getBluetoothHelperFromAddress(currentBeacon.address);
                if(blueToothHelper != null) {
                    blueToothHelper.name = currentBeacon.name;
                    blueToothHelper.alarm = currentBeacon.alarm;
                    blueToothHelper.avatar = currentBeacon.avatar;
                    blueToothHelper.distance = currentBeacon.distance;
                    // The avatar field alone is just a name, so the helper rebuilds its bitmap to
                    // show the new image.
                    blueToothHelper.refreshAvatarBitmap();
                }
                finish();
            }
        });

        rings = new ArrayList<String>();
        rings.add("Alarm");
        rings.add("Alert");
        rings.add("Chord");
        rings.add("Ring");
        rings.add("Tuttuttut");
        RingAdapter adapter = new RingAdapter(this, rings);
        listView.setAdapter(adapter);

        listView.setOnSelectionChangedListener(new SnappingListView.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selectedPosition) {
                if(listView.getFirstVisiblePosition()<=rings.size()) {
                    String ring = rings.get(selectedPosition);
                    if(ring != null) {
                        // The ring name maps to an asset path, for example "Tuttuttut" becomes
                        // "sounds/tuttuttut.mp3", played through the shared player.
                        Utilities.playSound(WarnBeaconModificationActivity.this, getMediaPlayer(), "sounds/"+ring.toLowerCase()+".mp3");
                    }
                }
            }
        });
	}

    /**
     * Any value other than "NEAR" shows the FAR highlight; the chosen side gets its background and
     * white text, the other side loses its background and takes the blue text.
     */
    private void setSelectedDistance(String distance) {
        if(distance.equals("NEAR")) {
            nearBackground.setVisibility(View.VISIBLE);
            farBackground.setVisibility(View.INVISIBLE);
            nearText.setTextColor(Color.parseColor("#ffffff"));
            farText.setTextColor(Color.parseColor("#5d87c6"));
        } else {
            nearBackground.setVisibility(View.INVISIBLE);
            farBackground.setVisibility(View.VISIBLE);
            nearText.setTextColor(Color.parseColor("#5d87c6"));
            farText.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(currentBeacon != null) {
            name.setText(currentBeacon.name);
            initAvatarPlaceHolder();
            setSelectedDistance(currentBeacon.distance);
            if(currentBeacon.alarm != null) {
                // The beacon stores the ring by name, so its index puts the list back on that row,
                // for example "Chord" gives position 2.
                int toSelect = rings.indexOf(currentBeacon.alarm);
                listView.setSelection(toSelect);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume refills the form from the beacon, so the name and ring chosen so far are kept
        // on it while the screen is away, for example at the camera.
        if(currentBeacon != null) {
            readForm();
        }
    }

    /**
     * Puts the typed name and the snapped ring on the beacon.
     */
    private void readForm() {
        currentBeacon.name = name.getText().toString();
        currentBeacon.alarm = rings.get(listView.getFirstVisiblePosition());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PHOTO_FILE", photoFile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Nothing is removed unless the positive button is pressed; the negative button just closes
     * the dialog.
     */
    private void askDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.etes_vous_sur_de_vouloir_supprimer);
        builder.setNegativeButton(R.string.non, null);
        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((ElneTiaApplication) WarnBeaconModificationActivity.this.getApplication()).removeFromMonitoredDevice(currentBeacon.address);
                Intent intent = new Intent("ACTION_BEACON_DELETED");
                intent.putExtra("EXTRA_DEVICE_ADDRESS", currentBeacon.address);
                WarnBeaconModificationActivity.this.sendBroadcast(intent);
                currentBeacon.delete();
                Utilities.sendAnalyticsEvent(WarnBeaconModificationActivity.this, "Modification", "Action", "Suppression beacon");
                WarnBeaconModificationActivity.this.finish();
            }
        });

        builder.show();
    }

    /**
     * Rebuilds the whole avatar row from the avatars folder on every call; called from onResume
     * and again after a photo is taken.
     */
    private void initAvatarPlaceHolder() {
        avatarSelectorContainer.removeAllViews();
        File avatarsFolder = new File(Utilities.getExternalStorageForAvatars(this));
        File[] files = avatarsFolder.listFiles();
        avatars = new ArrayList<>();
        int id = 0;
        for(File f : files) {
            // Only built-in avatars, the photo just taken and the beacon's current avatar are
            // shown; other photos in the folder are left out. Avatar names are stored as
            // "avatars/" plus the file name.
            if(ElneTiaApplication.isBuiltInAvatar(f.getName()) || (photoFile != null && photoFile.equals(f.getAbsolutePath())) || (currentBeacon.avatar != null && currentBeacon.avatar.equals("avatars/"+f.getName()))) {
                AvatarSelector avatarSelector = new AvatarSelector(WarnBeaconModificationActivity.this);
                // Ids run 0, 1, 2 in the order selectors are added, so an id is also the
                // selector's index in avatars, which onSelectionChange relies on.
                avatarSelector.setComponentId(id);
                avatarSelector.setForeGround("avatars/"+f.getName());
                avatarSelector.setAvatarBackground(getResources().getDrawable(R.drawable.circle_blue));
                avatarSelector.setCallback(WarnBeaconModificationActivity.this);
                if(currentBeacon.avatar != null && currentBeacon.avatar.equals("avatars/"+f.getName())) {
                    avatarSelector.setSelected();
                } else {
                    avatarSelector.setUnSelected();
                }
                avatars.add(avatarSelector);
                id++;
            }
        }
        fillAvatarPlaceHolder();
    }

    private void fillAvatarPlaceHolder() {
        int count = 0;
        for(final AvatarSelector avatarSelector: avatars) {
            avatarSelectorContainer.addView(avatarSelector);
            if(avatarSelector.isSelected()) {
                final int scrollValue = count;
                // The scroll is posted so it runs after layout, when the measured width is known;
                // with every selector the same width, the third one at width 120 scrolls to 240.
                avatarSelectorContainer.post(new Runnable() {
                    public void run() {
                        int avatarSelectorWidth = avatarSelector.getMeasuredWidth();
                        avatarPlaceHolderScrollView.scrollTo(scrollValue * avatarSelectorWidth, 0);
                    }
                });
            }
            count++;
        }
    }

    @Override
    public void onSelectionChange(int idSelector, boolean selected) {
        for(AvatarSelector avatarSelector: avatars) {
            if(avatarSelector.getComponentId() != idSelector) {
                avatarSelector.setUnSelected();
            } else {
                currentBeacon.avatar = avatarSelector.getAvatarName();
            }
        }
        // Choosing the camera placeholder also opens the camera, and its returned path is kept in
        // photoFile so the new photo can be found and shown later.
        if(avatars.get(idSelector).getAvatarName().equals("avatars/zzzz_camera.png")) {
            photoFile = Utilities.launchCamera(WarnBeaconModificationActivity.this, PHOTO_REQUESTCODE);
        }
    }

    //Called after the camera returns
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Use the taken photo as the beacon's avatar; a cancelled camera wrote none
        if (requestCode == PHOTO_REQUESTCODE && resultCode == RESULT_OK) {
            // Only the file name of the photo path is kept, giving a name like
            // "avatars/photo.jpg", which the rebuilt row then matches and marks selected.
            File tmpFile = new File(photoFile);
            currentBeacon.avatar = "avatars/"+tmpFile.getName();
            initAvatarPlaceHolder();
        }
    }
}
