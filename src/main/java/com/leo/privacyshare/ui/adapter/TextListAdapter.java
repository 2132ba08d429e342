/*
 * Lists plain strings in an AdapterView, each row a single text view using the same gravity.
 * getView recycles rows through a holder stored as the view's tag, and the count is null-safe.
 */
package com.leo.privacyshare.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.App;

import java.util.ArrayList;
import java.util.List;

public final class TextListAdapter extends BaseAdapter {
    private List<String> items = new ArrayList<String>();
    private int gravity;

    @Override
    public final Object getItem(int i) {
        return getItemText(i);
    }

    public TextListAdapter(List<String> items, int gravity) {
        this.items = items;
        this.gravity = gravity;
    }

    @Override
    public final int getCount() {
        // A null list gives an empty adapter instead of throwing.
        return items == null ? 0 : items.size();
    }

    private String getItemText(int position) {
        // Positions outside the list make List.get throw; getItem and getView both go through
        // here.
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        TextHolder holder = null;

        // A new view is inflated only when none is offered for reuse; a reused view's tag must
        // hold the TextHolder set in this branch.
        if (view == null) {
            view = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
                    2130903187, null);
            holder = new TextHolder(view);
            view.setTag(holder);
        } else {
            holder = (TextHolder) view.getTag();
        }

        holder.text.setGravity(gravity);
        holder.text.setText(getItemText(position));

        return view;
    }

    private final class TextHolder {
        TextView text;

        TextHolder(View view) {
            // The lookup runs once per inflated view, and the tag then carries it to later getView
            // calls.
            text = (TextView) view.findViewById(R.id.text);
        }
    }
}
