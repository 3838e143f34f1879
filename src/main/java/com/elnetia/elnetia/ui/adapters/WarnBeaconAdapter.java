/*
 * Renders WarnBeacon entries as rows with a name, a status text and a circular avatar, and uses a
 * placeholder name and icon for a beacon whose id equals WarnBeacon.NO_ID. The status starts as
 * the detected string. It becomes the connected string only when the application's
 * monitored-device map holds a BlueToothHelper under the beacon's address whose showOnMap flag is
 * true. Rows are recycled when the list passes one in, and the inflater is created on first use
 * and cached.
 */
package com.elnetia.elnetia.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnetia.elnetia.R;
import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;

import java.util.HashMap;
import java.util.List;

public class WarnBeaconAdapter extends ArrayAdapter<WarnBeacon> {
    LayoutInflater _layoutInflater=null;
    Context context;
    /**
     * Shared by the super constructor and getView, so both use the same row layout.
     */
    static int ressourceItemLayout = R.layout.listitem_warnbeacon;

    public WarnBeaconAdapter(Context context, List<WarnBeacon> objects) {
        super(context, ressourceItemLayout,objects);
        this.context = context;
    }

    private LayoutInflater getInflater(){
        if(_layoutInflater==null){
            _layoutInflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return _layoutInflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view==null){
            view = getInflater().inflate(ressourceItemLayout, parent, false);
        }

        WarnBeacon warnBeacon = getItem(position);
        view.setTag(warnBeacon);

        TextView warnBeaconName = (TextView)view.findViewById(R.id.warnbeacon_name);
        TextView warnBeaconAddress = (TextView)view.findViewById(R.id.warnbeacon_address);
        ImageView warnBeaconAvatar =(ImageView)view.findViewById(R.id.warnbeacon_avatar);

        // Reset on every bind before the branches below, because a recycled row may still show the
        // connected text of another beacon.
        warnBeaconAddress.setText(R.string.elnetia_detecte);

        if(warnBeacon.id == WarnBeacon.NO_ID){    // special ElneTia for adding new beacon
            warnBeaconName.setText(R.string.nouveau);
            warnBeaconAvatar.setImageDrawable(context.getResources().getDrawable(R.drawable.beacon));
        } else {
            warnBeaconName.setText(warnBeacon.name);

            // check if we are associated or not
            HashMap<String, BlueToothHelper> associatedBeawarns = ((ElneTiaApplication)context.getApplicationContext()).getAllMonitoredDevices();
            if(associatedBeawarns!=null){
                // The lookup is keyed by the beacon's address. An absent entry or a false
                // showOnMap leaves the detected text set above.
                BlueToothHelper elneTia = associatedBeawarns.get(warnBeacon.address);
                if(elneTia!=null){
                    if(elneTia.showOnMap) {
                        warnBeaconAddress.setText(R.string.elnetia_connecte);
                    }
                }
            }

            // set avatar
            if(warnBeacon.avatar!=null){
                warnBeaconAvatar.setImageBitmap(Utilities.circlizeIt(Utilities.getBitmapFromExternalAssetsStorage(getContext(), warnBeacon.avatar)));
            } else {
                // Clearing the image matters on recycled rows, which would otherwise keep the
                // previous beacon's avatar.
                warnBeaconAvatar.setImageDrawable(null);
            }
        }


        return view;
    }

}
