/*
 * Draws the 27 index letters in equal-height rows and maps the vertical touch position to a row
 * index. The chosen field links onTouchEvent and onDraw: a touch writes it, and the drawing colors
 * that row blue. Each move onto a different row notifies the listener and updates the hint view.
 * Lifting or cancelling resets chosen and hides the hint.
 */
package com.leo.privacyshare.Settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A vertical A-Z (and #) index. Touching or sliding over it reports each newly touched letter and
 * shows it in the hint view until the finger lifts.
 */
public class SideBar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    /**
     * -1 means no row is highlighted, and it ensures the first touch on any row always counts as a
     * change.
     */
    private int chosen = -1;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each row gets an equal share of the height. For example, a height of 540 px gives a cell
        // of 20 px and a text size of 14 px.
        float cell = getHeight() / (float) LETTERS.length;
        paint.setTextSize(cell * 0.7f);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.BLUE : Color.GRAY);
            // Centers each letter horizontally by its own measured width.
            float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
            // The baseline sits 0.2 of a cell above the row's bottom edge, so with a 20 px cell,
            // row 0 is drawn at y = 16.
            canvas.drawText(LETTERS[i], x, cell * (i + 1) - cell * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scales y to a row index and truncates it. For example, y = 250 on a height of 540 gives
        // 12.5, which becomes 12, the letter M.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
        } else if (index != chosen && index >= 0 && index < LETTERS.length) {
            chosen = index;
            if (listener != null) {
                listener.onLetterChanged(LETTERS[index]);
            }
            if (textView != null) {
                textView.setText(LETTERS[index]);
                textView.setVisibility(View.VISIBLE);
            }
        }
        // Redraws on every event so the blue row follows the finger and clears on release.
        invalidate();
        // Returning true keeps the move and up events of this gesture coming to this view.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onLetterChanged(String letter);
    }
}
