/*
 * Grid that asks for all the height its rows need rather than scrolling on its own, for use inside
 * a scrolling parent.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class LeoGridView extends GridView {

	public LeoGridView(Context context) {
		super(context);
	}

	public LeoGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LeoGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 重写该方法，达到使GridView适应ScrollView的效果 */ @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Max value shifted by two fits the size bits of a MeasureSpec; AT_MOST lets the grid grow
		// to its full content height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
