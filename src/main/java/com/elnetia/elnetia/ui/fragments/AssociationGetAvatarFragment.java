/*
 * Builds a horizontal row of AvatarSelector views from the files in the external avatars folder,
 * keeping built-in avatars plus the file at newAvatarFileName. The selection callback keeps other
 * selectors unselected after each tap. Tapping the selector named avatars/zzzz_camera.png launches
 * the camera and stores the returned path. A later rebuild matches that path against absolute file
 * paths to keep and preselect the photo. If nothing is preselected, the first avatar is selected.
 */
package com.elnetia.elnetia.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.ui.activities.AssociationActivity;
import com.elnetia.elnetia.ui.components.AvatarSelector;
import com.elnetia.elnetia.ui.components.AvatarSelectorCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Association step for picking an avatar. The chosen avatar's name is handed on to the activity.
 */
public class AssociationGetAvatarFragment extends Fragment implements AvatarSelectorCallback {
    /**
     * Request code handed to Utilities.launchCamera.
     */
    public static final int PHOTO_REQUESTCODE = 74;
    static final String TAG = "GetAvatar";
    LinearLayout avatarPlaceHolder;
    HorizontalScrollView avatarPlaceHolderScrollView;
    ArrayList<AvatarSelector> avatars;
    /**
     * Path returned by Utilities.launchCamera, compared with the absolute path of each file in the
     * folder on every rebuild.
     */
    String newAvatarFileName;
    private boolean showLastAdded = false;

    public void setShowLastAdded(boolean value) {
        this.showLastAdded = value;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_associationgetavatar, container, false);
        avatarPlaceHolder = (LinearLayout) v.findViewById(R.id.associationGetAvatar_avatarPlaceHolder);
        avatarPlaceHolderScrollView = (HorizontalScrollView) v.findViewById(R.id.associationGetAvatar_avatarPlaceHolderScrollView);
        Button validate = (Button) v.findViewById(R.id.associationGetAvatar_validate);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndNext();
            }
        });
        initAvatarPlaceHolder();
        return v;
    }

    public void initAvatarPlaceHolder() {
        // Clears the views of a previous build, so calling this again does not duplicate
        // selectors.
        avatarPlaceHolder.removeAllViews();

        File avatarsFolder = new File(Utilities.getExternalStorageForAvatars(getActivity()));
        File[] files = avatarsFolder.listFiles();

        avatars = new ArrayList<>();

        // Ids count only kept files, so each selector's id equals its index in avatars, which
        // onSelectionChange relies on when it calls avatars.get(idSelector). If files 0 and 2 are
        // kept, they get ids 0 and 1.
        int id = 0;
        for (File f : files) {
            // keep built-in avatars and the newly taken picture
            if (ElneTiaApplication.isBuiltInAvatar(f.getName())
                    || (newAvatarFileName != null && newAvatarFileName.equals(f.getAbsolutePath()))) {
                AvatarSelector av = new AvatarSelector(getActivity());
                av.setComponentId(id);
                // Stored names are relative, such as avatars/x.png, and getAvatarName later
                // returns them to the activity.
                av.setForeGround("avatars/" + f.getName());
                av.setCallback(this);
                if (newAvatarFileName != null && newAvatarFileName.equals(f.getAbsolutePath())) {
                    av.setSelected();
                }
                avatars.add(av);
                id++;
            }
        }

        fillAvatarPlaceHolder();
    }

    private void fillAvatarPlaceHolder() {
        boolean selectedAvatarExists = false;
        for (final AvatarSelector avatarSelector : avatars) {
            avatarPlaceHolder.addView(avatarSelector);

            if (avatarSelector.isSelected()) {
                selectedAvatarExists = true;
                // Posted so that the scroll runs after the new children are laid out; before
                // layout, getRight of a just-added view is still 0.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        avatarPlaceHolderScrollView.scrollTo(avatarSelector.getRight(), 0);
                    }
                });
            }
        }

        // select first avatar if no avatar is selected
        if (!selectedAvatarExists) {
            if (avatars != null && avatars.size() > 0) {
                avatars.get(0).setSelected();
            }
        }
    }

    @Override
    public void onSelectionChange(int idSelector, boolean selected) {
        // make other selectors unselected
        for (AvatarSelector avatarSelector : avatars) {
            // The tapped selector has already toggled its own state, so tapping a selected avatar
            // leaves none selected.
            if (avatarSelector.getComponentId() != idSelector) {
                avatarSelector.setUnSelected();
            }
        }

        // Runs whether the tap selected or unselected the camera entry.
        if (avatars.get(idSelector).getAvatarName().equals("avatars/zzzz_camera.png")) {
            newAvatarFileName = Utilities.launchCamera(getActivity(), PHOTO_REQUESTCODE);
        }
    }

    /**
     * Check which avatar is selected and move to the next step
     */
    private void validateAndNext() {
        int indexSelectedAvatar = -1;
        for (int i = 0; i < avatars.size(); i++) {
            if (avatars.get(i).isSelected()) {
                // If several are selected, the last one wins.
                indexSelectedAvatar = i;
            }
        }

        if (indexSelectedAvatar == -1) {
            Toast.makeText(getActivity(), R.string.veuillez_choisir_un_avatar, Toast.LENGTH_LONG).show();
        } else {
            ((AssociationActivity) getActivity()).getFragmentDataAndJumpToNext(AssociationActivity.FRAGMENT_AVATAR, avatars.get(indexSelectedAvatar).getAvatarName());
        }
    }
}
