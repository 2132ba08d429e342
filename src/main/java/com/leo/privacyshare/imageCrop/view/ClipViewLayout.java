/*
 * An ImageView in MATRIX mode holds the image, with a frame overlay above it; both share one
 * Matrix and one frame rectangle. updateFrame centers the frame and resets the matrix so the image
 * covers it. Drags post-translate the matrix and pinches post-scale it. clip() replays the same
 * matrix, shifted to the frame origin, into a bitmap the frame's size. The setters only store
 * values; clipPostInvalidate or the next changed layout applies them.
 */
package com.leo.privacyshare.imageCrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Crop view: the image can be dragged and pinch-zoomed under a fixed clip frame (type 1 circle,
 * type 2 square, type 3 rectangle of clipHeight), and clip() returns the pixels inside the frame.
 */
public class ClipViewLayout extends RelativeLayout {
    private final ImageView imageView;
    private final ClipFrameView frameView;
    /**
     * The display, the gestures and clip() all use this matrix, so the cropped pixels match what
     * is on screen.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Frame bounds in view coordinates, recomputed by updateFrame.
     */
    private final RectF frame = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private int clipType = 1;
    private int clipHeight;
    private int clipBorderWidth;
    private int horizontalPadding;
    private float lastX, lastY;

    public ClipViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Defaults: border of 1dp and side padding of 30dp. Example: density 3 gives 3px and 90px.
        clipBorderWidth = (int) density;
        horizontalPadding = (int) (30 * density);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frameView = new ClipFrameView(context);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the gesture focus keeps the point between the fingers fixed on
                // screen.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                imageView.setImageMatrix(matrix);
                return true;
            }
        });
    }

    /**
     * Loads the image at path, decoded at most twice the screen width wide.
     */
    public void setImageSrc(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int maxWidth = getResources().getDisplayMetrics().widthPixels * 2;
        options.inSampleSize = 1;
        // Doubles the sample size until the decoded width fits. Example: a 1080px screen allows
        // 2160; a 5000px image gives 5000, then 2500, then 1250, so the sample size becomes 4.
        while (options.outWidth / options.inSampleSize > maxWidth) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, options);
        imageView.setImageBitmap(bitmap);
        // Before the first layout the width is 0, so updateFrame only sets the frame; the fit
        // happens in onLayout.
        updateFrame();
    }

    public void setClipHeight(int clipHeight) {
        // Used only by clip type 3 and only after updateFrame runs again.
        this.clipHeight = clipHeight;
    }

    public void setClipBorderWidth(int clipBorderWidth) {
        this.clipBorderWidth = clipBorderWidth;
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    public void setClipType(int clipType) {
        this.clipType = clipType;
    }

    public void clipPostInvalidate() {
        updateFrame();
        frameView.postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            updateFrame();
        }
    }

    /**
     * Places the frame in the middle and fits the image so that it covers the frame.
     */
    private void updateFrame() {
        int width = getWidth();
        int height = getHeight();
        float frameWidth = width - 2 * horizontalPadding;
        // Type 3 uses clipHeight; any other type gets a square as tall as it is wide. Example:
        // width 1080 with padding 90 gives a 900px frame width.
        float frameHeight = clipType == 3 ? clipHeight : frameWidth;
        // Vertically centered. Example: height 1920 with a 900px frame gives top 510 and bottom
        // 1410.
        frame.set(horizontalPadding, (height - frameHeight) / 2, width - horizontalPadding, (height + frameHeight) / 2);
        // The frame is set even without an image, so the overlay still draws the hole.
        if (bitmap == null || width == 0) {
            return;
        }
        // The larger ratio makes the image cover the frame on both axes. Example: a 900×900 frame
        // and a 1800×1200 bitmap give max(0.5, 0.75) = 0.75, so 1350×900.
        float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Centers the scaled image in the view; since the frame is centered too, the image also
        // centers on the frame.
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so pinches are tracked alongside drags.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger and no pinch in progress, so a pinch does not also
                // pan the image.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    imageView.setImageMatrix(matrix);
                }
                // Updated even when no drag was applied, so the next move does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the drag from where it is.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * @return the part of the image under the clip frame, as shown on screen, or null without an
     * image
     */
    public Bitmap clip() {
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        // The result is measured in view pixels, not image pixels; for the circle type it is still
        // the full square, and the circle only shapes the overlay.
        Bitmap result = Bitmap.createBitmap((int) frame.width(), (int) frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix shifted = new Matrix(matrix);
        // Moves the frame's top-left corner to the result's origin.
        shifted.postTranslate(-frame.left, -frame.top);
        // Bitmap filtering smooths the scaled pixels.
        canvas.drawBitmap(bitmap, shifted, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Dims everything outside the frame and outlines the frame.
     */
    private final class ClipFrameView extends View {
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ClipFrameView(Context context) {
            super(context);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(0xffffffff);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            // With even-odd filling, the area inside both the full rectangle and the frame stays
            // unfilled, which leaves a clear hole.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (clipType == 1) {
                path.addCircle(frame.centerX(), frame.centerY(), frame.width() / 2, Path.Direction.CW);
            } else {
                path.addRect(frame, Path.Direction.CW);
            }
            Paint shade = new Paint();
            // Semi-transparent black over everything outside the frame.
            shade.setColor(0xaa000000);
            canvas.drawPath(path, shade);
            // The width is read at each draw, so setClipBorderWidth shows after the next
            // invalidate.
            borderPaint.setStrokeWidth(clipBorderWidth);
            if (clipType == 1) {
                canvas.drawCircle(frame.centerX(), frame.centerY(), frame.width() / 2, borderPaint);
            } else {
                canvas.drawRect(frame, borderPaint);
            }
        }
    }
}
