package com.elnetia.elnetia.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.ui.activities.AssociationActivity;

/**
 * First step for the association process :
 * Fragment which asks the user to choose a name for his elnetia
 */
public class AssociationGetNameFragment extends Fragment {
    EditText name;
    Button validate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_associationgetname, container, false);
        name = (EditText)v.findViewById(R.id.associationGetName_name);
        validate = (Button)v.findViewById(R.id.associationGetName_validate);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndNext();
            }
        });

        return v;
    }

    /**
     * Check if the text is not empty and then jump to the next step.
     * If the name is empty, an error message is shown.
     */
    private void validateAndNext(){
        // Whitespace is not trimmed, so a name of spaces only is accepted.
        String nameString = name.getText().toString();
        if(nameString==null || nameString.length()==0){
            Toast.makeText(getActivity(), R.string.veuillez_saisir_un_nom, Toast.LENGTH_LONG).show();
        } else {
            ((AssociationActivity)getActivity()).getFragmentDataAndJumpToNext(AssociationActivity.FRAGMENT_NAME, nameString);
        }
    }
}
