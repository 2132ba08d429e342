/*
 * Receives scroll events from RecyclerView and ScrollView tab pages; both fragment types pass
 * their page position as the last argument.
 */
package com.leo.privacyshare.parallaxviewpager;

import android.support.v7.widget.RecyclerView;
import android.widget.ScrollView;

public interface ScrollCallback{
    void onRecyclerViewScroll(RecyclerView recyclerView, int dx, int dy, int scrollHeight, int minHeight);
    void onScrollViewScroll(ScrollView scrollView, int l, int t, int oldl, int oldt, int minHeight);
}
