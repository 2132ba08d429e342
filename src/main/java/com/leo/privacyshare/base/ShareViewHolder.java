/*
 * ViewHolder for a share-group row, holding the cover, counts, lock icon, a hide layout and an
 * action button. The adapter calls setListeners after construction; clicks are routed by the id of
 * the view that was tapped. A tap on the action button goes to the second listener's onItemClick,
 * a tap on the hide layout just hides it, and a tap anywhere else goes to the first listener. A
 * long press on the row goes to the first listener's onItemLongClick with the row view, not a
 * position.
 */
package com.leo.privacyshare.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.AppLog;

import pl.droidsonroids.gif.GifImageView;

/**
 * RecycleView的ViewHolder,将子view设置给ViewHolder
 *
 */
public final class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = GroupViewHolder.class.getSimpleName();

    View root; // 分享组根布局
    GifImageView cover; // 分享组封面
    ImageView lockIcon;
    TextView nameView; // 分享组名称
    TextView fileCountView; // 分享文件数量
    TextView newCountView; // 分享新文件数量
    View hideView;
    TextView userCountView; // 分享用户数量
    TextView actionButton;


    /**
     * Receives whole-row taps and long presses.
     */
    private ShareItemListener clickListener;
    /**
     * Despite its name, this listener only receives action-button taps, through onItemClick.
     */
    private ShareItemListener longClickListener;

    public final void setListeners(ShareItemListener clickListener, ShareItemListener longClickListener) {
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    public ShareViewHolder(View itemView) {
        super(itemView);
        // The row view itself is registered too, so its clicks reach onClick and fall into the
        // final branch.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        root = itemView.findViewById(2131493032);
        cover = (GifImageView) itemView.findViewById(R.id.image);
        fileCountView = (TextView) itemView.findViewById(2131493440);
        userCountView = (TextView) itemView.findViewById(2131493441);
        nameView = (TextView) itemView.findViewById(2131493027);
        newCountView = (TextView) itemView.findViewById(2131493490);
        lockIcon = (ImageView) itemView.findViewById(2131493491);
        hideView = itemView.findViewById(2131493601);
        actionButton = (TextView) itemView.findViewById(2131493602);
        // The button and hide layout share this onClick, which tells them apart by view id.
        actionButton.setOnClickListener(this);
        hideView.setOnClickListener(this);
    }

    /**
     * 单击事件:按钮、隐藏布局或整个条目
     *
     */
    @Override
    public final void onClick(View childView) {
        // The check uses the action button's raw id; changing the id in the layout without
        // changing it here sends button taps to the row listener instead.
        if (childView.getId() == 2131493602) {
            if (longClickListener != null) {
                longClickListener.onItemClick(getPosition());
            }
        } else if (childView.getId() == 2131493601) {
            // Hides the layout locally without calling any listener; ShareListAdapter shows it as
            // GONE again on the next bind.
            hideView.setVisibility(View.GONE);
        } else {
            if (clickListener != null) {
                clickListener.onItemClick(getPosition());
            }
        }
    }

    /**
     * 长按整个条目
     *
     */
    @Override
    public final boolean onLongClick(View longClickView) {
        // A null first listener leaves long presses doing nothing, though they are still consumed.
        if (clickListener != null) {
            AppLog.verbose(TAG, "onLongClick");
            getPosition();
            clickListener.onItemLongClick(itemView);
        }
        // Returning true stops the same touch from also firing a normal click.
        return true;
    }

    /**
     * 点击事件监听
     *
     */
    public interface ShareItemListener {

        /**
         * 点击ShareView触发
         *
         * @param position 分享组索引
         */
        void onItemClick(int position);

        /**
         * 长按ShareView触发
         *
         * @param itemView 条目视图
         */
        void onItemLongClick(View itemView);
    }
}
