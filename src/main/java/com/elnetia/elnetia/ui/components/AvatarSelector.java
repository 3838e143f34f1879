/*
 * Composite view that stacks a circular foreground image over a background image used as a
 * selection highlight. Tapping the foreground toggles the selected flag and the highlight's
 * visibility together. It then reports the component id and the new state to the registered
 * AvatarSelectorCallback; without a callback, only an error is logged. Both constructors inflate
 * component_avatar into this layout before any setter can reach the image views.
 */
package com.elnetia.elnetia.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.Utilities;

public class AvatarSelector extends RelativeLayout {
    /**
     * Caller-assigned identifier passed back in callbacks; it stays -1 until setComponentId is
     * called.
     */
    int componentId = -1;
    ImageView foreGround;
    ImageView background;
    String avatarName;
    /**
     * A flag of its own rather than View's selected state. isSelected is overridden to report it,
     * and setSelected and setUnSelected keep it in step with the background's visibility.
     */
    boolean selected = false;
    AvatarSelectorCallback callback;


    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    public AvatarSelector(Context context) {
        super(context);
        inflateLayout();
    }

    public AvatarSelector(Context context, AttributeSet attr) {
        super(context, attr);
        inflateLayout();
    }

    public void setCallback(AvatarSelectorCallback callback){
        this.callback = callback;
    }

    public void setSelected(){
        background.setVisibility(View.VISIBLE);
        selected = true;
    }

    public void setUnSelected(){
        background.setVisibility(View.INVISIBLE);
        selected = false;
    }

    @Override
    public boolean isSelected(){
        return selected;
    }

    /**
     * The filename is resolved against external assets storage, and the same string is kept as the
     * name that getAvatarName returns.
     */
    public void setForeGround(String filename){
        Bitmap b = Utilities.circlizeIt(Utilities.getBitmapFromExternalAssetsStorage(getContext(), filename));
        foreGround.setImageBitmap(b);
        avatarName=filename;
    }

    public String getAvatarName(){
        return avatarName;
    }

    public void setAvatarBackground(Drawable drawable){
        background.setImageDrawable(drawable);
    }

    private void inflateLayout(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's children directly into this
        // RelativeLayout, so the lookups below search this view.
        View v = inflater.inflate(R.layout.component_avatar, this);
        background = (ImageView) v.findViewById(R.id.avatar_background);
        foreGround = (ImageView)v.findViewById(R.id.avatar_foreground);
        background.setVisibility(INVISIBLE);
        foreGround.setOnClickListener(onImageClick);
    }

    private View.OnClickListener onImageClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if(selected){
                setUnSelected();
            } else {
                setSelected();
            }
            if(callback!=null){
                callback.onSelectionChange(getComponentId(), selected);
            } else {
                Log.e("AvatarSelector", "Callback is not set, no callback will be performed");
            }
        }
    };
}
