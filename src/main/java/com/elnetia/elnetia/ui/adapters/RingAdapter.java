/*
 * Binds a list of strings to rows inflated from listitem_ring, writing each string into the
 * ring_name text and onto the row's tag. The inflater is fetched from the context on first use and
 * then reused, and a recycled row passed in by the list skips inflation.
 */
package com.elnetia.elnetia.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnetia.elnetia.R;

import java.util.List;

public class RingAdapter extends ArrayAdapter<String> {
    LayoutInflater _layoutInflater=null;
    Context context;

    public RingAdapter(Context context, List<String> objects) {
        super(context, R.layout.listitem_ring,objects);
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
            view = getInflater().inflate(R.layout.listitem_ring, parent, false);
        }

        String stringItem = getItem(position);
        // The tag holds the row's string, so code that has only the row view can read its value
        // back.
        view.setTag(stringItem);
        TextView ringName = (TextView)view.findViewById(R.id.ring_name);
        ringName.setText(stringItem);
        View emptySpace = view.findViewById(R.id.ring_emptySpace);

        // hide empty space if it's not last item in list
        if(position!=getCount()-1){
            emptySpace.setVisibility(View.GONE);
        } else {
            // INVISIBLE still takes up layout space while GONE does not, so only the last row
            // keeps the gap; with 3 items only position 2 shows it. Both branches set visibility
            // because a recycled row keeps whatever state it last had.
            emptySpace.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
