/*
 * ViewHolder for a photo row: exposes the image and name views for the adapter to fill. Taps on
 * the action view report the row position to an ItemListener, while taps on the photo itself only
 * show a short toast.
 */
package com.leo.privacyshare.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.leo.privacyshare.R;
import com.leo.privacyshare.widget.PrivacyImageView;
import com.leo.privacyshare.widget.ItemListener;

/**
 * ViewHolder of shared image items
 * 
 */
public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	public PrivacyImageView photo;
	public TextView nameView;
	private View actionView;
	private ItemListener listener;

	public PhotoViewHolder(View itemView) {
		super(itemView);
		photo = (PrivacyImageView) itemView.findViewById(R.id.image);
		nameView = (TextView) itemView.findViewById(2131493487);
		actionView = itemView.findViewById(2131493488);
		// Only the action view, not the whole row, forwards clicks to the listener.
		actionView.setOnClickListener(this);
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toast text comes from a string resource id, so the message depends on the
				// current locale's resources.
				Toast.makeText(v.getContext(), 2131099959, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public final void setListener(ItemListener listener) {
		this.listener = listener;
	}

	@Override
    public final void onClick(View v) {
        if (listener != null) {
            // Ignored until setListener has been called.
            listener.onItemClick(getPosition());
        }
    }
}
