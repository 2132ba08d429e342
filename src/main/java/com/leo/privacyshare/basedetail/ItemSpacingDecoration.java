/*
 * Gives every list child except the one at position 0 the same left, right and top offset, using
 * the constructor's value directly as pixels.
 */
package com.leo.privacyshare.basedetail;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildPosition(view);

        // Position 0 and positions outside the adapter's range, such as -1 for a child that is
        // being removed, get no offsets.
        if (pos > 0 && pos < parent.getAdapter().getItemCount()) {
            int column = pos % 2;

            outRect.left = spacing;
            outRect.right = spacing;
            outRect.top = spacing;
        }
    }
}
