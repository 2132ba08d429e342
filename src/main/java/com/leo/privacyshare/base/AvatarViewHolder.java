/*
 * ViewHolder for the header row: it holds the avatar image and a button, and forwards button taps
 * to an AvatarActionListener set by the adapter after construction.
 */
package com.leo.privacyshare.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * 头像显示type
 * 
 */
public class AvatarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private static final String TAG = AvatarViewHolder.class.getSimpleName();

	ImageView avatar;
    private Button button;
	private AvatarActionListener listener = null;

	public AvatarViewHolder(View itemView) {
        super(itemView);
        // Views are looked up by raw resource ids, so the inflated layout must contain both ids or
        // the casts and the setOnClickListener call below fail.
        avatar = (ImageView) itemView.findViewById(2131493153);
        button = (Button) itemView.findViewById(2131493053);
        button.setOnClickListener(this);
    }

    public final void setListener(AvatarActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps before setListener is called are ignored.
        if (listener != null) {
            listener.onAvatarClick();
        }
    }

    /**
     * 点击事件监听
     *
     */
    interface AvatarActionListener {

        /**
         * 点击按钮触发
         */
        void onAvatarClick();
    }
}
