/*
 * Binds one thumbnail grid cell. The constructor looks up the image, overlay, check-icon and
 * container views once and makes the holder handle its own clicks and long clicks. Clicks go to
 * whichever ItemClickListener has been put in the public field; with none assigned, a click does
 * nothing.
 */
package com.leo.privacyshare.addhide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.leo.privacyshare.R;

/**
 * Holder for a thumbnail cell. Its view ids come from the app's R. A click reports the
 * adapter position.
 */
public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public ImageView thumbnail;
    public ImageView overlay;
    public ImageView checkIcon;

    public ItemClickListener clickListener;
    public View container;

    public ThumbnailHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        container = itemView.findViewById(R.id.itemcontainer);
        thumbnail = (ImageView) itemView.findViewById(R.id.image);
        checkIcon = (ImageView) itemView.findViewById(R.id.thumbnail_check);
        overlay = (ImageView) itemView.findViewById(R.id.overlay);
    }

    public static interface ItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onItemClick(getPosition());
        }
    }

    /**
     * Returning true consumes the long press, so Android does not follow it with a click and the
     * listener hears nothing.
     */
    @Override
    public boolean onLongClick(View v) {
        if (clickListener != null) {
            int i = this.getPosition();
        }
        return true;
    }

}
