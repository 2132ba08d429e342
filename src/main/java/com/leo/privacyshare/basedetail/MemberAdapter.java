/*
 * Shows a list of member beans with avatar, name, save count, gender icon and a divider on the
 * first row, through BaseListAdapter's createViewHolder and bindViewHolder hooks. The click
 * listener given to the constructor is handed to each holder when it is created. A tap on a row
 * reports that row's position to the listener.
 */
package com.leo.privacyshare.basedetail;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.NumberFormatUtils;
import com.leo.privacyshare.widget.CircleImageView;
import com.leo.privacyshare.widget.adapter.BaseListAdapter;

import java.util.List;

public final class MemberAdapter extends BaseListAdapter {

    private ImageOptions imageOptions;
    private OnItemClickListener itemClickListener;

    public MemberAdapter(List<BaseMemberBean> data, OnItemClickListener listener) {
        super(data);
        this.itemClickListener = listener;
        imageOptions = AppCommonUtils.createImageOptions();
    }

    /**
     * Every branch sets the divider and the gender icon explicitly, because a recycled holder
     * still shows whatever an earlier row set.
     */
    @Override
    protected void bindViewHolder(RecyclerView.ViewHolder holder, Object t, int pos) {
        final BaseMemberBean item = (BaseMemberBean) t;
        final MemberViewHolder memberHolder = (MemberViewHolder) holder;

        ImageLoader.getInstance().displayImage(item.avatar, memberHolder.avatarView, imageOptions);
        memberHolder.nameView.setText(item.name);

        // Concatenating with the empty string yields a String whatever formatCount returns.
        memberHolder.saveCountView.setText("" + NumberFormatUtils.formatCount(item.nSave));
        // Only the first row shows the divider.
        if (pos == 0) {
            memberHolder.dividerView.setVisibility(View.VISIBLE);
        } else {
            memberHolder.dividerView.setVisibility(View.GONE);
        }

        // 0 means male and 1 means female. Any other value clears the icon the recycled
        // holder last showed.
        if (item.gender == 0) {
            memberHolder.genderIcon.setImageResource(R.drawable.ic_list_male);
        } else if (item.gender == 1) {
            memberHolder.genderIcon.setImageResource(R.drawable.ic_list_female);
        } else {
            memberHolder.genderIcon.setImageDrawable(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // Inflates against the parent without attaching, so the row gets the parent's layout
        // params while the RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.link_grid_follow_item, parent, false);
        MemberViewHolder memberVh = new MemberViewHolder(view);
        // Each holder keeps the listener it receives here; nothing updates it afterwards.
        memberVh.setItemClickListener(itemClickListener);

        return memberVh;
    }

    static final class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnItemClickListener itemClickListener;

        CircleImageView avatarView;
        ImageView dividerView;
        TextView nameView;
        TextView saveCountView;
        ImageView genderIcon;

        public MemberViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.list_item_image_avatar);
            dividerView = (ImageView) itemView.findViewById(R.id.account_list_divider);
            nameView = (TextView) itemView.findViewById(R.id.account_list_item_account_name);
            saveCountView = (TextView) itemView.findViewById(R.id.base_list_item_download_count);
            genderIcon = (ImageView) itemView.findViewById(R.id.account_list_account_gender_icon);

            // The whole row is the click target; its child views get no listeners of their own.
            itemView.setOnClickListener(this);
        }

        public void setItemClickListener(OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public void onClick(View v) {
            // Without a listener the tap does nothing; otherwise the holder's current position is
            // reported.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getPosition());
            }
        }
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int pos);
    }
}
