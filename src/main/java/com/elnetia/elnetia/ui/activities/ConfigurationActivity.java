/*
 * Lets the user set near and far thresholds as negative values on two seek bars and stores them in
 * preferences on validation. A fixed offset maps each bar's progress onto a real value: near
 * progress 0..60 becomes -40..-100, and far progress 0..55 becomes -65..-120. Each change listener
 * pushes the other bar to keep near at least 10 above far, which re-enters that bar's listener and
 * refreshes its caption.
 */
package com.elnetia.elnetia.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.Utilities;

public class ConfigurationActivity extends SupportActionBarActivity {

    /*
     * Reference items
     */
    SeekBar nearSeekBar;
    SeekBar farSeekBar;

    TextView nearCaption;
    TextView farCaption;

    Button validate;

    /**
     * Ends of the real near range, which runs from -40 down to -100, giving a 60-step bar.
     */
    final static int nearMinValue = 40;
    final static int nearMaxValue = 100;

    /**
     * Far runs from -65 down to -120, giving a 55-step bar.
     */
    final static int farMinValue = 65;
    final static int farMaxValue = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        final ViewGroup customView = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_modification, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);

        final TextView back_button = (TextView) customView.findViewById(R.id.actionbar_back);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView deleteImage = (ImageView) customView.findViewById(R.id.actionbar_delete);
        deleteImage.setVisibility(View.GONE);


        nearSeekBar = (SeekBar) findViewById(R.id.configuration_seekbarNear);
        farSeekBar = (SeekBar) findViewById(R.id.configuration_seekbarFar);

        nearCaption = (TextView) findViewById(R.id.configuration_captionNear);
        farCaption = (TextView) findViewById(R.id.configuration_captionFar);

        validate = (Button) findViewById(R.id.configuration_validate);

        // Progress starts at 0 here, so only the width of each range is set and the converters add
        // the offset.
        nearSeekBar.setMax(nearMaxValue - nearMinValue);
        farSeekBar.setMax(farMaxValue - farMinValue);

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Progress is turned back into negative thresholds before saving; near progress 20
                // gives -20 - 40 = -60.
                int nearRealValue = convertToRealNearValue(nearSeekBar.getProgress());
                int farRealValue = convertToRealFarValue(farSeekBar.getProgress());

                Utilities.setNearDistancePreferences(ConfigurationActivity.this, nearRealValue);
                Utilities.setFarDistancePreferences(ConfigurationActivity.this, farRealValue);

                // Reset distance values because value has changed
                ((ElneTiaApplication)getApplication()).resetDistanceValues();

                finish();
            }
        });

        /*
         * Handling on the near seekbar
         */
        nearSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                setNearCaption(progress);

                int nearRealValue = convertToRealNearValue(progress);
                int farRealValue = convertToRealFarValue(farSeekBar.getProgress());


                // Near must stay at least 10 above far. Near progress 30 gives -70 while far
                // progress 0 gives -65, and -70 < -55, so far moves to -80 (progress 15). The far
                // listener then tests -70 < -70, which is false, and stops.
                if (nearRealValue < farRealValue +10) {
                    farSeekBar.setProgress(convertToSeekBarFarValue(nearRealValue-10));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        farSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                setFarCaption(progress);

                int nearRealValue = convertToRealNearValue(nearSeekBar.getProgress());
                int farRealValue = convertToRealFarValue(progress);


                // The mirror rule moves near up instead: far -95 and near -100 give -100 < -85, so
                // near becomes -85, progress 45.
                if (nearRealValue < farRealValue +10) {
                    nearSeekBar.setProgress(convertToSeekBarNearValue(farRealValue+10));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        int currentNearDistance = Utilities.getNearDistancePreferences(this);
        int currentFarDistance = Utilities.getFarDistancePreferences(this);

        nearSeekBar.setProgress(convertToSeekBarNearValue(currentNearDistance));
        // The caption is set directly because setProgress skips the listener when progress is
        // unchanged, as when the stored value maps to 0. Near is applied first, so its listener
        // compares against far's not-yet-restored progress and may move far.
        setNearCaption(-currentNearDistance - nearMinValue);

        farSeekBar.setProgress(convertToSeekBarFarValue(currentFarDistance));
        setFarCaption(-currentFarDistance - farMinValue);

    }

    /**
     * Captions show the real value computed from the progress passed in.
     */
    private void setNearCaption(int progress) {
        nearCaption.setText(String.format(getString(R.string.definition_limite_proche), convertToRealNearValue(progress)));
    }

    private void setFarCaption(int progress) {
        farCaption.setText(String.format(getString(R.string.definition_limite_eloigne), convertToRealFarValue(progress)));
    }

    /**
     * The mapping -x - offset is its own inverse, so the real and seek-bar converters share one
     * formula: progress 20 gives -60, and -(-60) - 40 gives 20 back.
     */
    private int convertToRealNearValue(int initialValue) {
        return -initialValue - nearMinValue;
    }

    private int convertToRealFarValue(int initialValue) {
        return -initialValue - farMinValue;
    }

    private int convertToSeekBarNearValue(int initialValue) {
        return -initialValue - nearMinValue;
    }

    private int convertToSeekBarFarValue(int initialValue) {
        return -initialValue - farMinValue;
    }
}
