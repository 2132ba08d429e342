/*
 * RelativeLayout that draws a translucent black circle over its children, growing from the touch
 * point on each press. onTouchEvent stores the point and starts an animator that updates radius
 * and invalidates. dispatchDraw then draws the circle after the children, so it sits on top of
 * them.
 */
package com.leo.privacyshare.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Clickable container that spreads a translucent circle from the touch point when pressed.
 */
public class RippleView extends RelativeLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX;
    private float touchY;
    private float radius;

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x33000000);
        setWillNotDraw(false);
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
            touchX = event.getX();
            touchY = event.getY();
            // Animates the radius from 0 to the view's diagonal over 300 ms, so the circle covers
            // the whole view from any touch point; a 300 x 400 view ends at 500.
            ValueAnimator animator = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()));
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    radius = (Float) animation.getAnimatedValue();
                    // On the last frame the radius returns to 0, so the circle disappears when the
                    // animation ends. A press during a running ripple starts a second animator,
                    // and both write the same field.
                    if (animation.getAnimatedFraction() >= 1f) {
                        radius = 0;
                    }
                    invalidate();
                }
            });
            animator.start();
        }
        // The ripple does not consume the event; the RelativeLayout handling still decides the
        // click and the return value.
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The radius is 0 before the first press and after each ripple ends, so nothing extra is
        // drawn then.
        if (radius > 0) {
            canvas.drawCircle(touchX, touchY, radius, paint);
        }
    }
}
