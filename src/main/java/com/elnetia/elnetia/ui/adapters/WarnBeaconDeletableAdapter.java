/*
 * Renders WarnBeacon rows from listitem_warnbeacon_deletable with a name, a battery icon chosen
 * from the beacon's battery level, and a circular avatar loaded from external storage. Each row is
 * tagged with its WarnBeacon. Rows are recycled when the list passes one in, and the inflater is
 * created on first use and cached.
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
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.entity.WarnBeacon;

import java.util.List;

public class WarnBeaconDeletableAdapter extends ArrayAdapter<WarnBeacon> {
    LayoutInflater _layoutInflater=null;
    Context context;

    public WarnBeaconDeletableAdapter(Context context, List<WarnBeacon> objects) {
        super(context, R.layout.listitem_warnbeacon_deletable,objects);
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
            view = getInflater().inflate(R.layout.listitem_warnbeacon_deletable, parent, false);
        }

        WarnBeacon warnBeacon = getItem(position);
        // The tag lets code holding only the row view get back the WarnBeacon it shows.
        view.setTag(warnBeacon);
        TextView warnBeaconName = (TextView)view.findViewById(R.id.warnBeaconDeletable_name);
        TextView warnBeaconBatteryLevel = (TextView)view.findViewById(R.id.warnBeaconDeletable_batteryLevel);
        ImageView warnBeaconAvatar =(ImageView)view.findViewById(R.id.warnBeaconDeletable_avatar);
        ImageView warnBeaconBatteryImage =(ImageView)view.findViewById(R.id.warnBeaconDeletable_batteryImage);

        warnBeaconName.setText(warnBeacon.name);

        // Utilities.getBatteryGreenDrawable maps the battery level to a drawable resource id,
        // which is resolved to a drawable here.
        warnBeaconBatteryImage.setImageDrawable(context.getResources().getDrawable(Utilities.getBatteryGreenDrawable(warnBeacon.batteryLevel)));

        if(warnBeacon.avatar!=null){
            warnBeaconAvatar.setImageBitmap(Utilities.circlizeIt(Utilities.getBitmapFromExternalAssetsStorage(getContext(), warnBeacon.avatar)));
        } else {
            // Clearing the image keeps a recycled row from showing another beacon's avatar.
            warnBeaconAvatar.setImageDrawable(null);
        }

        return view;
    }
}
