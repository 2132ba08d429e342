package com.leo.privacyshare.widget.recycler;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when a downward scroll reaches the last row of a LinearLayoutManager
 * list, and reports the scroll direction to a ScrollCallback.
 */
public abstract class LoadMoreScrollListener<T> extends RecyclerView.OnScrollListener {
    private static final int SCROLL_UP = 4097;
    private static final int SCROLL_DOWN = 4098;

    public interface ScrollCallback {
        void onScrolling(int direction);
    }

    private ScrollCallback scrollCallback;
    private boolean loading;

    public abstract void onLoadMore();

    public abstract void onLoadComplete();

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setScrollCallback(ScrollCallback callback) {
        scrollCallback = callback;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy == 0) {
            return;
        }
        if (dy > 0 && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (!loading && manager.findLastVisibleItemPosition() >= manager.getItemCount() - 1) {
                loading = true;
                onLoadMore();
            }
        }
        // After the last-row check: the callback may add rows (the base feed's ads).
        if (scrollCallback != null) {
            scrollCallback.onScrolling(dy > 0 ? SCROLL_DOWN : SCROLL_UP);
        }
    }
}
