package com.leo.privacyshare.widget.scroll;

import android.support.v7.widget.RecyclerView;

/**
 * Calls onHide once the list has scrolled down past a small distance and onShow once it has
 * scrolled back up past it, for views that get out of the way while reading.
 */
public abstract class HideListener<T> extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 20;
    private int scrolledDistance;
    private boolean visible = true;

    public abstract void onHide();

    public abstract void onShow();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (visible && scrolledDistance > THRESHOLD) {
            onHide();
            visible = false;
            scrolledDistance = 0;
        } else if (!visible && scrolledDistance < -THRESHOLD) {
            onShow();
            visible = true;
            scrolledDistance = 0;
        }
        if ((visible && dy > 0) || (!visible && dy < 0)) {
            scrolledDistance += dy;
        }
    }
}
