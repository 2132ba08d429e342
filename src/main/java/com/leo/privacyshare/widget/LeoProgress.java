/*
 * Draws a horizontal bar with up to two fills over a background: a second fill, then a capacity
 * fill on top. The setters store fractions of the width and request a redraw, and onDraw paints
 * all three layers each time.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.leo.privacyshare.R;

public class LeoProgress extends View {

	private Context mContext;
	/**
	 * 空的，也就是底部的进度条的颜色
	 */
	private int mEmptyColor;
	/**
	 * 第一个矩形区域的百分比,容量百分比
	 */
	private float mFirstPercent = 0;

	/**
	 * 第二个矩形区域的百分比，下载区域百分比
	 */
	private float mSecondPercent = 0;

	/**
	 * 第二层进度条的颜色
	 */
	private int mSecondProcessColor =Color.BLACK;
	/**
	 * 容量的颜色
	 */
	private int mCapacityColor = Color.parseColor("#00CCFF");

	public LeoProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The background color is read once here, so it is fixed for the life of the view.
		mEmptyColor = mContext.getResources().getColor(R.color.progress_background);
	}

	/**
	 * set capacity percent
	 *
	 * @param percent
	 */
	public void setCapacityPercent(float percent) {
		this.mFirstPercent = percent;
		// postInvalidate queues the redraw, so this setter may be called off the UI thread.
		postInvalidate();// 重新绘制
	}


	public void setSecondPercent(float percent) {
		this.mSecondPercent = percent;
		postInvalidate();//重新绘制
	}

	/**
	 * Updates both fractions and triggers a single redraw.
	 */
	public void setTowPercent(float percent1, float percent2) {
		mFirstPercent = percent1;
		mSecondPercent = percent2;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.argb(0, 50, 50, 50));
		Paint paint = new Paint();
		paint.setAntiAlias(true);// 设置画笔为抗锯齿
		RectF rectEmpty = new RectF(0, 0, getWidth(), getHeight());
		// Widths scale with the fraction: on a 200-pixel-wide view, 0.25 gives a fill 50 pixels
		// wide, and 1.0 fills the whole bar.
		RectF rect1 = new RectF(0, 0, getWidth()*mFirstPercent , getHeight());
		RectF rectSecond = new RectF(0,0,getWidth()*mSecondPercent,getHeight());
		//画空进度
		paint.setColor(mEmptyColor);
		canvas.drawRect(rectEmpty,paint);
		//画第二层进度，画在矩形二中去
		paint.setColor(mSecondProcessColor);
		canvas.drawRect(rectSecond, paint);
		//画容量进度
		paint.setColor(mCapacityColor);
		// Drawn last, so where the two fills overlap the capacity color shows.
		canvas.drawRect(rect1, paint);// 绘制矩形1
	}

	/**
	 * set process color
	 *
	 * @param processColor
	 * @param secondProcessColor
	 */
	public void setProgessColor(int processColor, int secondProcessColor) {
		// No redraw is requested; the new colors appear on the next draw.
		this.mCapacityColor = processColor;
		this.mSecondProcessColor = secondProcessColor;
	}
}
