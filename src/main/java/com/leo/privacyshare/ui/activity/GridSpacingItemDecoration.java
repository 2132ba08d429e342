/*
 * Spaces grid items evenly by giving each item left and right offsets that depend on its column.
 * The edge flag decides whether the outer edges also get spacing.
 */
package com.leo.privacyshare.ui.activity;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView item 的spacing
 */

public final class GridSpacingItemDecoration
        extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        int position = parent.getChildPosition(view);
        // The column comes from the adapter position modulo spanCount, so spanCount must not be 0.
        int column = position % spanCount;

        // Example with 3 spans and spacing 30: columns 0, 1 and 2 get left/right offsets of 30/10,
        // 20/20 and 10/30. Each gap is then 10+20 = 30, and the outer edges also get 30.
        if (includeEdge) {
            //item左边间隔值动态变化
            outRect.left = spacing - column * spacing / spanCount;
            //item右边间隔值动态变化
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            //item左边间隔值动态变化
            outRect.left = column * spacing / spanCount;
            //item右边间隔值动态变化
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Only rows after the first get top spacing, so the first row sits flush with the top.
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
