/*
 * Holds the thumbnail and title views of one list row, found once when the row is inflated, so
 * binding code can set them without searching the view tree again.
 */
package com.leo.privacyshare.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.App;

public final class FileViewHolder extends RecyclerView.ViewHolder {
    public ImageView thumbnail;
    public TextView titleView;
    public View root;

    private FileViewHolder(View view) {
        super(view);
        this.root = view;
        this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        this.titleView = (TextView) view.findViewById(R.id.title);
    }

    /**
     * The constructor is private, so this is the only way to get a holder; it inflates with the
     * application context and no parent view.
     */
    public static FileViewHolder create() {
        View view = LayoutInflater.from(App.getInstance().getApplicationContext()).inflate(
                2130903184, null);
        return new FileViewHolder(view);
    }
}
