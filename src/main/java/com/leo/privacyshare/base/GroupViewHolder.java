/*
 * ViewHolder for a share-group row, binding the cover, name, file, user and new-file count views
 * and a lock icon. Taps and long presses on the whole row go to an ItemListener with the adapter
 * position. The adapter sets the listener after construction; until then touches do nothing,
 * though long presses are still consumed.
 */
package com.leo.privacyshare.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.widget.ItemListener;

import pl.droidsonroids.gif.GifImageView;

public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

	private static final String TAG = GroupViewHolder.class.getSimpleName();

	View root; //分享组根布局
	GifImageView cover;   //分享组封面
	TextView fileCountView; //分享文件数量
	TextView userCountView; //分享用户数量
	TextView nameView;   //分享组名称
	TextView newCountView; //分享新文件数量
	ImageView lockIcon;

	private ItemListener listener;

	public final void setListener(ItemListener listener) {
		this.listener = listener;
	}

	public GroupViewHolder(View itemView) {
		super(itemView);
		// The whole row, not a child view, receives click and long-click events, so both handlers
		// report the row's position.
		itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
		root = itemView.findViewById(2131493032);
		// The cover is a GifImageView, so the adapter can show either a static bitmap or an
		// animated GifDrawable in it.
		cover = (GifImageView) itemView.findViewById(R.id.image);
		fileCountView = (TextView) itemView.findViewById(2131493440);
		userCountView = (TextView) itemView.findViewById(2131493441);
		nameView = (TextView) itemView.findViewById(2131493027);
        newCountView = (TextView) itemView.findViewById(2131493490);
        lockIcon = (ImageView) itemView.findViewById(2131493491);
	}

	@Override
    public void onClick(View v) {
        if (listener != null) {
            // getPosition gives the adapter position at tap time, which the listener uses to index
            // its own data.
            listener.onItemClick(getPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            AppLog.verbose(TAG, "onLongClick");
            listener.onItemLongClick(getPosition(), itemView);
        }
        // Returning true consumes the long press even with no listener, so a normal click is not
        // also fired after it.
        return true;
    }
}
