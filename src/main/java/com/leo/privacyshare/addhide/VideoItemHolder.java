/*
 * Binds one video grid cell. The constructor caches the thumbnail, check icon, title and container
 * views that the adapter fills in onBindViewHolder, and makes the holder handle its own clicks.
 * Clicks reach the activity through the listener given to setClickListener; with none set, they do
 * nothing.
 */
package com.leo.privacyshare.addhide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;

/**
 * Holder for a video cell. Its view ids come from the app's R. A click passes the holder's
 * position to the listener set by the adapter.
 */
public final class VideoItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
    ImageView thumbnail;
    ImageView checkIcon;
    View container;
    TextView title;
    
    
    /**
     * Assigned by the adapter when the holder is created; it stays null until then.
     */
    private ItemClickListener clickListener;
    
    public VideoItemHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        container = itemView.findViewById(R.id.video_grid_view_container);
        thumbnail = (ImageView) itemView.findViewById(R.id.image);
        checkIcon = (ImageView) itemView.findViewById(R.id.check_icon);
        title = (TextView) itemView.findViewById(R.id.title);
        
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }
    
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onItemClick(getPosition());
        }
    }

    /**
     * Returns true to consume the long press, so no click, and therefore no selection toggle,
     * follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        if (clickListener != null) {
            int i =  this.getPosition();
        }
        return true;
    }

}
