/*
 * Presents a full-screen bottom sheet holding an optional title and a list of strings, sliding the
 * container up on show and down on hide. The items are bound once in the constructor, item taps
 * reach the caller's listener without closing the sheet, and a background tap or a released back
 * key hides it. hide dismisses the window only when the exit animation ends, so the
 * OnDismissListener fires after the slide-down.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.ui.adapter.TextListAdapter;

import java.util.List;

public class TitledListPopup {

    private final String tag = TitledListPopup.class.getSimpleName();

    private View anchor;
    private List<String> items;
    private Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private View container;
    private ListView listView;
    private TextView titleView;
    private TextListAdapter adapter;

    public TitledListPopup(View anchorView, List<String> items) {
        this.anchor = anchorView;
        // Kept by reference and handed to the adapter, which is never rebuilt afterwards.
        this.items = items;
        this.context = App.getInstance().getApplicationContext();
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_titled_list_layout, null);
        container = contentView.findViewById(R.id.popUpContainer);
        // The window is full-screen, so the content view around the container can catch taps.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        listView = (ListView) contentView.findViewById(R.id.listview);
        titleView = (TextView) contentView.findViewById(R.id.title_name);
        adapter = new TextListAdapter(this.items, 17);
        listView.setAdapter(adapter);
        popupWindow.setAnimationStyle(R.style.Animation_TitledListPopUp);
        popupWindow.setFocusable(true);

        // Taps that reach the root view hide the sheet with the exit animation.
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
                        // Acts only on key release; returning false lets the event continue.
                        if ( event.getAction() == KeyEvent.ACTION_UP ) {
                            if ( keyCode == KeyEvent.KEYCODE_BACK ) {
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
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        Animation animation = AnimationUtils.loadAnimation( context, R.anim.up_in_250ms );
        // Only the container is animated, so the list slides up while the window appears at once.
        container.startAnimation(animation);
    }

    /**
     * The window stays open until the down_out animation ends, and then onAnimationEnd dismisses
     * it.
     */
    public final void hide() {
        Animation animation = AnimationUtils.loadAnimation( context, R.anim.down_out_250ms );
        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        popupWindow.dismiss();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                }
        );
        container.startAnimation(animation);
    }

    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Positions index into the list passed to the constructor, and the sheet stays open until
        // the caller hides it.
        listView.setOnItemClickListener(listener);
    }

    public final void setTitle( String title ) {
        titleView.setText( title );
        // setTitle also forces the title to be visible.
        titleView.setVisibility( View.VISIBLE );
    }

    public final void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }
}
