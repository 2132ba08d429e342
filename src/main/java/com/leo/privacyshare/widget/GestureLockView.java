/*
 * Draws a 3 x 3 grid centred in the view and records which dots the finger passes over.
 * onTouchEvent grows the selected list on down and move, reports it to the listener as a string of
 * digits on up, and invalidates so that onDraw repaints the dots and joining lines from the same
 * list. setError and clear change only the colour flag and the list, and each new touch-down calls
 * clear itself.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3 x 3 dots joined by the finger. When the finger lifts, the joined dots are reported as a
 * string of their indexes 0-8 (row by row), e.g. "0124".
 */
public class GestureLockView extends View {
    public interface OnGestureListener {
        void onGestureFinished(String gesture);
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds indexes 0-8 in the order they were reached. Each appears at most once, so a reported
     * string has at most nine digits.
     */
    private final List<Integer> selected = new ArrayList<Integer>();
    private OnGestureListener listener;
    private float fingerX;
    private float fingerY;
    private boolean error;

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the drawn gesture in the error colour until the next clear().
     */
    public void setError(boolean error) {
        this.error = error;
        invalidate();
    }

    public void clear() {
        selected.clear();
        error = false;
        invalidate();
    }

    /**
     * Side of one square cell: a third of the shorter view side, so the grid stays square. For
     * example, a 300 x 450 view gives cells of 100.
     */
    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    /**
     * Uses column index % 3, placed at the cell middle and shifted by half the leftover width to
     * centre the grid. For example, index 5 in a 300 x 450 view gives (2 + 0.5) * 100 + 0 = 250.
     */
    private float centerX(int index) {
        return (index % 3 + 0.5f) * cellSize() + (getWidth() - cellSize() * 3) / 2;
    }

    /**
     * Uses row index / 3, centred vertically the same way. Index 5 in a 300 x 450 view gives 1.5 *
     * 100 + 75 = 225.
     */
    private float centerY(int index) {
        return (index / 3 + 0.5f) * cellSize() + (getHeight() - cellSize() * 3) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        // ACTION_DOWN has no break. After clear() it falls through to the hit test, so the dot
        // under the first touch is picked at once.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clear();
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < 9; i++) {
                    // The hit radius is a third of a cell, less than half the spacing between
                    // dots, so one event adds at most one dot. A move that jumps past a dot
                    // without an event near it skips that dot.
                    if (!selected.contains(i)
                            && Math.hypot(fingerX - centerX(i), fingerY - centerY(i)) < cellSize() / 3) {
                        selected.add(i);
                    }
                }
                break;
            // The list is not cleared here, so the finished pattern stays drawn until the next
            // touch-down or clear().
            case MotionEvent.ACTION_UP:
                StringBuilder gesture = new StringBuilder();
                for (int i : selected) {
                    gesture.append(i);
                }
                // An empty pattern, from a finger lifted without touching any dot, is not
                // reported.
                if (listener != null && gesture.length() > 0) {
                    listener.onGestureFinished(gesture.toString());
                }
                break;
        }
        invalidate();
        // Consumes every event so that the move and up events keep arriving after the down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both paints share one colour: red while the error flag is set, white otherwise.
        int color = error ? 0xffff5252 : 0xffffffff;
        dotPaint.setColor(color);
        linePaint.setColor(color);
        // Dots have a radius of a tenth of a cell, and 1.6 times that once selected.
        float radius = cellSize() / 10;
        for (int i = 0; i < 9; i++) {
            canvas.drawCircle(centerX(i), centerY(i), selected.contains(i) ? radius * 1.6f : radius, dotPaint);
        }
        // Joins each selected dot to the next in selection order, so a single selected dot draws
        // no line.
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)),
                    centerX(selected.get(i)), centerY(selected.get(i)), linePaint);
        }
    }
}
