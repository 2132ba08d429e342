/*
 * Holds the views of a photo or video grid item and turns clicks on the whole item into index
 * callbacks. The constructor looks up the child views and registers the holder as its item's click
 * and long-click listener. The adapter then sets the listener objects, which receive getPosition()
 * of the holder at the moment of the click.
 */
package com.leo.privacyshare.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;

/**
 * 媒体文件viewholder，主要用于照片、视频
 */

public final class MediaViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    public View container;
    public ImageView coverImage;
    public ImageView errorIcon;
    public ImageView playIcon;
    public RelativeLayout infoLayout;
    public TextView titleText;
    public ImageView moreIcon;
    public RelativeLayout bottomLayout;
    public TextView subtitleText;


    public MediaViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        // All lookups target the item layout's ids. A layout without one of them leaves that field
        // null, and a view of the wrong type fails the cast here.
        container = itemView.findViewById(R.id.layout_def_item_container);
        coverImage = (ImageView) itemView.findViewById(R.id.iv_def_item_image);
        errorIcon = (ImageView) itemView.findViewById(R.id.iv_def_item_image_error);
        playIcon = (ImageView) itemView.findViewById(R.id.iv_def_item_play);
        infoLayout = (RelativeLayout) itemView.findViewById(R.id.layout_def_item_album_info);
        titleText = (TextView) itemView.findViewById(R.id.tv_def_item_album_title);
        moreIcon = (ImageView) itemView.findViewById(R.id.iv_def_item_album_more);
        bottomLayout = (RelativeLayout) itemView.findViewById(R.id.layout_def_item_bottom);

        subtitleText = (TextView) itemView.findViewById(R.id.tv_def_item_image_desc);
    }

    /**
     * These are null until the adapter sets them, and a click is then ignored.
     */
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // The index is the holder's position from getPosition(), not an item id, so it must be
            // used against the same list the adapter binds.
            itemClickListener.onItemClick(getPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(getPosition());
        }
        // This returns true even without a listener, so the long press is consumed and no normal
        // click follows it.
        return true;
    }

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int index);
    }
}
