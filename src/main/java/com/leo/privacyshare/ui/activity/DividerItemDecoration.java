/*
 * Adds a spacing strip after every RecyclerView child and paints it with a theme divider drawable
 * and, when built through the public constructor, a solid colour. The private constructor checks
 * the orientation and reads the theme's list divider. The public constructor chains to it and adds
 * the strip thickness and the fill paint. getItemOffsets reserves the space, and onDraw paints
 * into it for each child that is attached.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView item 的分隔
 */

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Single theme attribute read in the private constructor. Index 0 of the styled attributes is
     * this list divider.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private Drawable divider;
    private Paint paint;
    /**
     * Thickness in pixels, used both for the reserved offset and for the drawn strip. It stays 2
     * unless the public constructor replaces it.
     */
    private int dividerHeight = 2;
    private int orientation;
    private static final int HORIZONTAL_LIST = LinearLayoutManager.HORIZONTAL;
    private static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

    private DividerItemDecoration(Context context, int orientation) {
        if (orientation != VERTICAL_LIST && orientation != HORIZONTAL_LIST) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;

        // The styled attributes are recycled right after the drawable is read. getDrawable returns
        // null when the theme has no list divider, and onDraw checks for that.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    public DividerItemDecoration(Context context, int orientation, int dividerHeight,
            int dividerColor) {
        this(context, orientation);
        this.dividerHeight = dividerHeight;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dividerColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The strip is always reserved below the item, whichever orientation was chosen.
        outRect.set(0, 0, 0, dividerHeight);
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // In this branch the bounds run from the child's right edge plus its right margin to
        // dividerHeight further. Vertically they run from the parent's top padding to its measured
        // height minus its bottom padding, so a vertical stripe is drawn beside each child.
        if (orientation == VERTICAL_LIST) {
            final int left = parent.getPaddingTop();
            final int right = parent.getMeasuredHeight() - parent.getPaddingBottom();
            final int childSize = parent.getChildCount();
            for (int i = 0; i < childSize; i++) {
                final View child = parent.getChildAt(i);
                RecyclerView.LayoutParams layoutParams =
                        (RecyclerView.LayoutParams) child.getLayoutParams();
                final int top = child.getRight() + layoutParams.rightMargin;
                final int bottom = top + dividerHeight;
                if (divider != null) {
                    divider.setBounds(top, left, bottom, right);
                    divider.draw(c);
                }
                // The paint is drawn after the drawable, so a colour from the public constructor
                // covers the theme divider.
                if (paint != null) {
                    c.drawRect(top, left, bottom, right, paint);
                }
            }
        } else {
            final int top = parent.getPaddingLeft();
            final int bottom = parent.getMeasuredWidth() - parent.getPaddingRight();
            final int childSize = parent.getChildCount();
            for (int i = 0; i < childSize; i++) {
                final View child = parent.getChildAt(i);
                RecyclerView.LayoutParams layoutParams =
                        (RecyclerView.LayoutParams) child.getLayoutParams();
                // For example, with a child bottom of 100, a bottom margin of 0 and a
                // dividerHeight of 2, the stripe covers y 100 to 102. It spans x from the left
                // padding to the width minus the right padding.
                final int left = child.getBottom() + layoutParams.bottomMargin;
                final int right = left + dividerHeight;
                if (divider != null) {
                    divider.setBounds(top, left, bottom, right);
                    divider.draw(c);
                }
                if (paint != null) {
                    c.drawRect(top, left, bottom, right, paint);
                }

            }
        }
    }
}
