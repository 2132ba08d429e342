/*
 * Tracks a RecyclerView tab's vertical offset by hand, summing scroll deltas into scrollY and
 * reporting each step to the scroll callback. adjustScroll resets that offset from outside and
 * leaves moving the view to the subclass's updateScrollPosition.
 */
package com.leo.privacyshare.parallaxviewpager;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerViewFragment extends ScrollTabHolderFragment {
    protected int scrollY;
    protected RecyclerView recyclerView;

    protected abstract void updateScrollPosition(int scrollHeight);

    /**
     * Needs recyclerView to be set first; each call adds one more listener, so calling it twice
     * counts every delta twice.
     */
    protected final void attachScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // RecyclerView reports only deltas, so scrollY is their running sum: starting at
                // 0, moves of +30 and then -10 give 20.
                scrollY += dy;
                if (scrollCallback != null) {
                    scrollCallback.onRecyclerViewScroll(recyclerView, dx, dy, scrollY, position);
                }
            }
        });
    }

    @Override
    public void adjustScroll(int scrollHeight, int minHeight) {
        if (recyclerView == null)
            return;
        // Worked example: minHeight 300 and scrollHeight 120 give scrollY 180.
        scrollY = minHeight - scrollHeight;
        updateScrollPosition(scrollY);
    }
}
