/*
 * Fills the prompt with the name held by AssociationActivity and lets the user pick one of two
 * distances through a near area and a far area. Each area's layout and text share one listener,
 * which sets currentSelected and shows only that area's highlight, so the two choices exclude each
 * other. The validate button passes NEAR_SELECTED to the activity as NEAR and any other value as
 * FAR, under the distance step's key.
 */
package com.elnetia.elnetia.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.ui.activities.AssociationActivity;

/**
 * Step of the association process :
 * Fragment which displays avatar and ask the user to choose a maximum distance for alerting
 */
public class AssociationGetDistanceFragment extends Fragment{
    /**
     * Values for currentSelected, where -1 means no choice yet.
     */
    static final int NEAR_SELECTED = 1;
    static final int FAR_SELECTED = 2;

    int currentSelected = -1;
    ImageView nearBackground;
    TextView nearText;
    ImageView farBackground;
    TextView farText;
    RelativeLayout nearLayout;
    RelativeLayout farLayout;
    ImageView avatar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_associationgetdistance, container, false);
        TextView mainText = (TextView)v.findViewById(R.id.associationGetDistance_text);
        // The string resource is a format pattern that receives the name held by the activity
        // through getDataName.
        mainText.setText(String.format(getString(R.string.definissez_le_perimetre), ((AssociationActivity)getActivity()).getDataName()));
        nearBackground = (ImageView)v.findViewById(R.id.associationGetDistance_nearBackground);
        nearText = (TextView)v.findViewById(R.id.associationGetDistance_nearText);
        farBackground = (ImageView)v.findViewById(R.id.associationGetDistance_farBackground);
        farText = (TextView)v.findViewById(R.id.associationGetDistance_farText);
        nearLayout = (RelativeLayout)v.findViewById(R.id.associationGetDistance_nearLayout);
        farLayout = (RelativeLayout)v.findViewById(R.id.associationGetDistance_farLayout);
        avatar = (ImageView)v.findViewById(R.id.associationGetDistance_avatar);
        // Both highlights start hidden, and the simulated click below then shows the near one.
        nearBackground.setVisibility(View.INVISIBLE);
        farBackground.setVisibility(View.INVISIBLE);
        // Loads the avatar name held by the activity from external storage and crops it to a
        // circle.
        avatar.setImageBitmap(Utilities.circlizeIt(Utilities.getBitmapFromExternalAssetsStorage(getActivity(), ((AssociationActivity) getActivity()).getDataAvatar())));

        View.OnClickListener nearListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentSelected = NEAR_SELECTED;
                nearBackground.setVisibility(View.VISIBLE);
                farBackground.setVisibility(View.INVISIBLE);
            }
        };

        View.OnClickListener farListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentSelected = FAR_SELECTED;
                nearBackground.setVisibility(View.INVISIBLE);
                farBackground.setVisibility(View.VISIBLE);
            }
        };

        // The text and the surrounding layout get the same listener, so a tap on either selects
        // that distance.
        nearText.setOnClickListener(nearListener);
        farText.setOnClickListener(farListener);
        nearLayout.setOnClickListener(nearListener);
        farLayout.setOnClickListener(farListener);
        // performClick runs nearListener at once, so currentSelected is already NEAR_SELECTED when
        // the view is returned.
        nearLayout.performClick();  // by default, near distance is chosen

        Button validate = (Button)v.findViewById(R.id.associationGetDistance_validate);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Only this button advances the flow; picking a distance alone does not.
                 validateAndNext();
            }
        });

        return v;
    }

    /**
     * Check if the maximum distance is selected and then jump to the next step
     * If the user has not selected near or far importance for his alerting, an error message is shown
     */
    private void validateAndNext(){
        // -1 only if no distance has been chosen.
        if(currentSelected==-1){
            // The same name fills the format pattern of the error message.
            Toast.makeText(getActivity(), String.format(getString(R.string.veuillez_selectionner_une_distance), ((AssociationActivity)getActivity()).getDataName()), Toast.LENGTH_LONG).show();
        } else {
            ((AssociationActivity)getActivity()).getFragmentDataAndJumpToNext(AssociationActivity.FRAGMENT_DISTANCE, currentSelected==NEAR_SELECTED ? "NEAR" : "FAR");
        }
    }

}
