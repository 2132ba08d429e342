/*
 * Draws a circular progress ring behind the children of a RelativeLayout and shows the matching
 * percentage in a child TextView. init sets up two stroke paints and starts at 0 out of 100.
 * onFinishInflate finds the center text view, onLayout sizes the arc bounds, and onDraw paints a
 * full background circle and then an arc whose sweep follows progress over max. setProgress writes
 * into the found text view before asking for a redraw, so it must run after inflation.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;

/**
 * the ring progress bar
 */
public class RingProgressBar extends RelativeLayout {
    private Paint mBackgroundPaint;  // the background of the ring progress
    private Paint mPaint;  // the paint of the ring progress
    private int mMax;   // the max of progress
    private int mProgress;  // the current progress
    private int mStrokeWidth;  // the width of ring progress
    private RectF mRectF;
    private TextView mCenterTextView;

    public RingProgressBar(Context context) {
        super(context);
        init();
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The stroke width also insets the arc bounds and shrinks the circle radius in onDraw,
        // which keeps the ring inside the view.
        mStrokeWidth = getResources().getDimensionPixelSize(R.dimen.dip4);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(getResources().getColor(R.color.color_db));
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(mStrokeWidth - 1);
        mBackgroundPaint.setAntiAlias(true);

        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.color_f1));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);  // set anti alias so it smooths
        // A ViewGroup skips onDraw by default, so without this the ring would never be painted.
        setWillNotDraw(false);
        mProgress = 0;
        mMax = 100;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Rebuilt on every layout so the arc bounds follow the current size, inset by the stroke
        // width on each side.
        mRectF = new RectF(0 + mStrokeWidth, 0 + mStrokeWidth, getWidth() - mStrokeWidth, getHeight() - mStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Covers a draw that happens before any layout has set the bounds.
        if (mRectF == null) {
            mRectF = new RectF(0 + mStrokeWidth, 0 + mStrokeWidth, getWidth() - mStrokeWidth, getHeight() - mStrokeWidth);
        }

        //draw ring progress background
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - mStrokeWidth, mBackgroundPaint);


        // For example, progress 25 of max 100 gives 90 degrees, a quarter ring.
        float sweepAngle = 360.0F * mProgress / mMax;
        //start at the top (-90 degrees) and sweep clockwise
        canvas.drawArc(mRectF, -90, sweepAngle, false, mPaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCenterTextView = (TextView) findViewById(R.id.ring_button);
    }

    /**
     *
     * @param progress the progress
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }

        // Clamped into 0..max, so with max 200 a progress of 300 becomes 200 and shows 100%.
        mProgress = progress > mMax ? mMax : progress;
        // Integer division rounds down, so progress 1 of max 3 shows 33%.
        int percent = mProgress * 100 / mMax;
        if (percent >= 0) {
            StringBuilder sb = new StringBuilder();
            mCenterTextView.setText(sb.append(percent).append('%').toString());
            invalidate();
        }
    }


    /**
     *
     * @param max the max of progress, default is 100
     */
    public void setMax(int max) {
        // Zero or negative values are ignored, which keeps the sweep and percent divisions away
        // from dividing by zero. Progress already set stays as it is until the next setProgress
        // call.
        if(max > 0) {
            this.mMax = max;
        }
    }
}
