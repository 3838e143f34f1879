/*
 * ListView that, once a touch scroll or fling comes to rest, snaps so that one item lines up with
 * the top edge and reports that item's position to an optional listener. Both constructors install
 * the same scroll listener. A flag in that listener records whether the list moved since it was
 * last idle.
 */
package com.elnetia.elnetia.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class SnappingListView extends ListView {
    private OnSelectionChangedListener onSelectionChangedListener;

    public SnappingListView(Context context) {
        super(context);
        setOnScrollListener(onScrollListener);
    }

    public SnappingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(onScrollListener);
    }

    private AbsListView.OnScrollListener onScrollListener = new OnScrollListener() {

        // Set by touch scrolls and flings, so an idle notification without prior movement does not
        // snap.
        boolean scrolling=false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch(scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    if(scrolling) {
                        int firstSelected;
                        View child = view.getChildAt(0);
                        int top = Math.abs(child.getTop());
                        int bottom = Math.abs(child.getBottom());

                        // Picks whichever item shows more. A first child with top -70 and bottom
                        // 30 has more hidden than visible, so the next position is chosen; with
                        // top -20 and bottom 80 the first visible position stays.
                        if(top >= bottom) {
                            firstSelected = view.getFirstVisiblePosition() + 1;
                        }
                        else {
                            firstSelected = view.getFirstVisiblePosition();
                        }
                        ((ListView)view).setSelectionFromTop(firstSelected, 0);

                        if(onSelectionChangedListener!=null){
                            onSelectionChangedListener.onSelectionChanged(firstSelected);
                        }
                    }
                    scrolling=false;
                    break;

                case OnScrollListener.SCROLL_STATE_FLING:
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    scrolling=true;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) { }
    };

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.onSelectionChangedListener = listener;
    }

    public interface OnSelectionChangedListener {
        public void onSelectionChanged(int itemNumber);
    }
}
