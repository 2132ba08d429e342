/*
 * Presents a list of labelled icons as a full-screen grid popup placed at the bottom of the
 * anchor's window. setItems supplies both the data and the tap handler, the single adapter reads
 * the current items list for every cell, and show and hide open and close the window. A tap on the
 * background or a released back key hides it, while taps on cells go only to the caller's
 * listener.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.privacyshare.R;

import java.util.ArrayList;
import java.util.List;

public final class GridPopup {

    private View anchor;
    private Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private LeoGridView gridView;

    /**
     * Replaced by reference in setItems; the adapter reads this field on each call, so it always
     * serves the list passed in last.
     */
    private List<GridItem> items = new ArrayList<>();

    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get( position );
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell shows the item's label with its icon drawn above the text.
            View contentView = LayoutInflater.from( context ).inflate(R.layout.grid_button, null);
            TextView view = (TextView) contentView.findViewById(R.id.buttonName);
            view.setText(items.get(position).label);
            Drawable d = context.getResources().getDrawable( items.get(position).iconRes );
            // setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic
            // size is applied first.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            view.setCompoundDrawables(null, d, null, null);

            return contentView;
        }
    };

    /**
     * One grid cell: the text and the drawable resource id shown above it.
     */
    public static final class GridItem {
        public String label;
        public int iconRes;
    }


    public GridPopup(View anchorView, Context contextP) {
        this.anchor = anchorView;
        this.context = contextP;
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_grid_layout, null);
        // The window is full-screen and focusable, so the content view covers the screen and
        // receives the dismissing taps and the back key.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        gridView = (LeoGridView) contentView.findViewById(R.id.items);
        popupWindow.setAnimationStyle(R.style.Animation_TitledListPopUp);
        popupWindow.setFocusable(true);

        contentView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                }
        );
        contentView.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Acting only on key release means one press hides once; returning false
                        // leaves the event to other handlers.
                        if ( event.getAction() == KeyEvent.ACTION_UP ) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                hide();
                            }
                        }
                        return false;
                    }
                }
        );
    }

    public final void show() {
        popupWindow.update();
        // Bottom gravity with zero offsets pins the window to the bottom of the anchor's window,
        // and then only the grid plays the up_in animation.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        Animation animation = AnimationUtils.loadAnimation( context, R.anim.up_in_250ms );
        gridView.startAnimation(animation);
    }

    public final void hide() {
        // Closes at once with only the window's animation style; no exit animation runs on the
        // grid.
        popupWindow.dismiss();
    }

    public final void setItems(List<GridItem> items, AdapterView.OnItemClickListener listener) {
        this.items = items;
        // Columns are capped at three: 5 items give 3 columns over two rows, and 2 items give 2
        // columns in one row.
        if ( items.size() > 3 ) {
            gridView.setNumColumns(3);
        } else {
            gridView.setNumColumns(items.size());
        }
        gridView.setAdapter(adapter);
        // The listener's position indexes into the list passed here, and getItemId returns that
        // same position.
        gridView.setOnItemClickListener(listener);
    }
}
