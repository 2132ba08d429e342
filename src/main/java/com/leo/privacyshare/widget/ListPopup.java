/*
 * Shows a wrap-content dropdown list of strings under an anchor, right-aligned to it, at a width
 * chosen on each call. The items go into a TextListAdapter once in the constructor, and taps reach
 * the caller through setOnItemClickListener. Touches outside, a released back key or dismiss close
 * it, and setOnDismissListener reports the close.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.ui.adapter.TextListAdapter;

import java.util.List;

public class ListPopup {

    private final String tag = ListPopup.class.getSimpleName();

    private View anchor;
    private List<String> items;
    private Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private ListView listView;
    private TextListAdapter adapter;

    public ListPopup(View anchorView, List<String> items) {
        this.anchor = anchorView;
        this.items = items;
        // Inflation uses the application context, not the anchor's context.
        this.context = App.getInstance().getApplicationContext();
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_list_layout, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        listView = (ListView) contentView.findViewById(R.id.listview);
        adapter = new TextListAdapter(this.items, 19);
        listView.setAdapter(adapter);
        popupWindow.setAnimationStyle(R.style.Animation_TitledListPopUp);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set along with outside-touchable so that touches outside the
        // list dismiss the window.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.update();

        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on key release means one back press closes once; returning false
                // lets the event continue.
                if ( event.getAction() == KeyEvent.ACTION_UP ) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss();
                    }
                }
                return false;
            }
        });
    }

    public final void showAtWidth(int width) {
        popupWindow.update();
        // The width is set on each call before the window is shown, so one popup can drop down at
        // different widths.
        popupWindow.setWidth(width);
        // An x offset of anchor width minus popup width lines up the right edges: an anchor 300 px
        // wide with width 200 gives an offset of 100, and a width wider than the anchor gives a
        // negative offset that reaches further left.
        popupWindow.showAsDropDown(anchor, anchor.getWidth() - width, 0);
    }

    public final void dismiss() {
        popupWindow.dismiss();
    }

    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Positions index into the list passed to the constructor.
        listView.setOnItemClickListener(listener);
    }

    public final void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }
}
