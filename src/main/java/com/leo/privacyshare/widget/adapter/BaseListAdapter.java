/*
 * Adapter over a caller-owned list that adds one footer row after the items when a footer layout
 * is set. Position alone decides the row type. Subclasses build and bind only item rows, through
 * createViewHolder and bindViewHolder; the footer row is inflated here and never bound.
 */
package com.leo.privacyshare.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter over a list, with an optional footer row inflated from a layout (0 = none)
 * after the last item.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    /**
     * Kept by reference, so later changes to the list show up after a notify call.
     */
    private final List data;
    private int footerLayout = 0;

    public BaseListAdapter(List data) {
        this.data = data;
    }

    protected abstract void bindViewHolder(RecyclerView.ViewHolder holder, Object item, int position);

    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

    public void setFooterLayout(int layoutRes) {
        footerLayout = layoutRes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position at or past the list size is the footer; with 3 items, position 3 is the
        // footer.
        return position < data.size() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            // Inflates footerLayout, which is non-zero whenever a footer row exists, because
            // getItemCount adds that row only then.
            View footer = LayoutInflater.from(parent.getContext()).inflate(footerLayout, parent, false);
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        return createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows are skipped; their content is whatever the layout inflates.
        if (position < data.size()) {
            bindViewHolder(holder, data.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        // For example, 3 items with a footer give 4 rows, and an empty list with a footer gives 1.
        return data.size() + (footerLayout != 0 ? 1 : 0);
    }
}
