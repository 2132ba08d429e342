/*
 * Holds the views of one album cell and turns taps and long presses on the whole cell into
 * ItemListener calls carrying the holder's position. Both adapters bind the public view fields
 * directly, and the listener may stay unset until setListener is called.
 */
package com.leo.privacyshare.fileclassify;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.widget.ItemListener;

public final class AlbumViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, View.OnLongClickListener {

    public View divider;
    public TextView count;
    public ImageView badge;
    public ImageView thumbnail;
    public ImageView selectedIcon;
    public TextView title;

    private ItemListener listener;

    public AlbumViewHolder(View view) {
        super(view);

        // Registered on the root view, so a tap anywhere in the cell counts.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        title = (TextView) view.findViewById(R.id.camera_album);
        count = (TextView) view.findViewById(R.id.banner);
        badge = ((ImageView) view.findViewById(R.id.album_badge));
        selectedIcon = ((ImageView) view.findViewById(R.id.selected_album));
        divider = view.findViewById(R.id.divider_column);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(getPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            listener.onItemLongClick(getPosition(), v);
        }
        // Returning true consumes the long press, so it is not also delivered as a click.
        return true;
    }
}
