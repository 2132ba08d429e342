/*
 * Positions run as follows: the ad header at 0 if set, then the category header, then bases offset
 * by headerCount. Both headers are prebuilt views, moved at bind into a plain FrameLayout holder
 * created per header row. Base rows use BaseHolder, which fills in name, counts and thumbnail and
 * sets a click listener. Either header setter refreshes the whole list.
 */
package com.leo.privacyshare.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.utils.AppCommonUtils;

import java.util.List;

/**
 * Rows of the discovery square: the ad header and the category grid (each only once set), then
 * one row per base. A tap on a base opens its detail screen.
 */
public class SquareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_AD = 1;
    private static final int TYPE_CLASSIFY = 2;
    private static final int TYPE_BASE = 3;

    private final Context context;
    /**
     * Kept by reference, not copied; the caller's later changes show after a notify call.
     */
    private final List<SquareBase> bases;
    private final ImageOptions imageOptions;
    private RelativeLayout adView;
    private GridView classifyView;

    public SquareAdapter(Context context, List<SquareBase> bases) {
        this.context = context;
        this.bases = bases;
        imageOptions = AppCommonUtils.createImageOptions();
    }

    public void setAdView(RelativeLayout view) {
        adView = view;
        notifyDataSetChanged();
    }

    public void setClassifyView(GridView view) {
        classifyView = view;
        notifyDataSetChanged();
    }

    /**
     * 0, 1 or 2, depending on which header views are set.
     */
    private int headerCount() {
        return (adView != null ? 1 : 0) + (classifyView != null ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        return headerCount() + bases.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with only the category grid set, headerCount is 1, so position 0 is
        // TYPE_CLASSIFY and position 1 is base 0.
        if (position == 0 && adView != null) {
            return TYPE_AD;
        }
        if (position < headerCount()) {
            return TYPE_CLASSIFY;
        }
        return TYPE_BASE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_BASE) {
            return new BaseHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.share_base_item, parent, false));
        }
        // Header rows get an empty frame here; the actual header view is placed in it at bind.
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(frame) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type != TYPE_BASE) {
            View header = type == TYPE_AD ? adView : classifyView;
            FrameLayout frame = (FrameLayout) holder.itemView;
            // A view can have only one parent, so the header is detached from any earlier holder
            // before being added. If it already sits in this frame, nothing changes.
            if (header.getParent() != frame) {
                if (header.getParent() != null) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                // Drops whatever this recycled frame held before.
                frame.removeAllViews();
                frame.addView(header);
            }
            return;
        }
        // Header rows come first, so the base index is the position minus their count.
        final SquareBase base = bases.get(position - headerCount());
        BaseHolder baseHolder = (BaseHolder) holder;
        baseHolder.titleView.setText(base.name);
        // The badge is hidden on every bind, so a recycled row never shows it.
        baseHolder.badgeView.setVisibility(View.GONE);
        baseHolder.fileCountView.setText(String.valueOf(base.nFiles));
        baseHolder.userCountView.setText(String.valueOf(base.nUsers));
        String url = base.thumb;
        // base thumbs are encrypted on the server, like those of ShareBaseAdapter
        if (url != null && url.indexOf(':') >= 0) {
            // Everything from the first ':' onward is kept and the scheme is replaced by
            // "networkcrypto", so the loader handles it as encrypted.
            ImageLoader.getInstance().displayImage("networkcrypto" + url.substring(url.indexOf(':')), baseHolder.thumbView, imageOptions);
        } else {
            // With no thumb, or one without ':', a transparent image is set, which also clears a
            // recycled row's old thumbnail.
            baseHolder.thumbView.setImageResource(R.drawable.transparent_bg);
        }
        // Set again at every bind so the listener captures this row's base, not a recycled one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BaseDetailActivity.class);
                Bundle bundle = new Bundle();
                // The detail screen receives the base wrapped in MyBaseBean under "baseInfo".
                bundle.putSerializable("baseInfo", new MyBaseBean(base));
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }

    static final class BaseHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final ImageView thumbView;
        final TextView fileCountView;
        final TextView userCountView;
        final TextView badgeView;

        BaseHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            thumbView = (ImageView) itemView.findViewById(R.id.thumb);
            fileCountView = (TextView) itemView.findViewById(R.id.file_count);
            userCountView = (TextView) itemView.findViewById(R.id.user_count);
            badgeView = (TextView) itemView.findViewById(R.id.new_badge);
        }
    }
}
