/*
 * View that draws a faint full ring and, over it, a white arc whose sweep follows progress, with
 * the percentage text centred inside. setProgress clamps the value and requests a redraw. onDraw
 * derives all geometry from the current size.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top with the progress (0-100) and shows the percentage.
 */
public class RoundProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // Clamps to 0-100, so 130 becomes 100 and -5 becomes 0. postInvalidate allows this to be
        // called off the UI thread.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // The oval is inset by the stroke width inside the top-left square of side min(width,
        // height), so the ring's stroke is not clipped at the edges.
        oval.set(stroke, stroke, size - stroke, size - stroke);
        ringPaint.setColor(0x55ffffff);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(0xffffffff);
        // Starts at -90 degrees (12 o'clock) and sweeps clockwise 3.6 degrees per percent, so 25
        // gives 90 degrees, a quarter ring.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, ringPaint);
        // Computes the baseline that centres the text vertically. Ascent is negative, so
        // subtracting half of descent + ascent moves the baseline down by about half the glyph
        // height.
        float y = size / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", size / 2, y, textPaint);
    }
}
