// Stand-in for PhotoView (not served): an ImageView that zooms with a pinch and reports taps on or beside the photo.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Pinch zoom is clamped to 1 to 3 and scales around the pinch focus, and confirmed single taps
 * inside the shown photo's rectangle are reported as fractions of its width and height. Unlike the
 * library's PhotoView, this stub has no drag panning of a zoomed photo and no double-tap zoom.
 */
public class PhotoView extends ImageView {
    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;
    private boolean zoomable = true;
    private float scale = 1f;
    private PhotoViewAttacher.OnPhotoTapListener photoTapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f, Math.min(3f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (photoTapListener == null) {
                    return false;
                }
                RectF rect = displayRect();
                if (rect != null && rect.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(PhotoView.this, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                } else {
                    photoTapListener.onOutsidePhotoTap();
                }
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            scale = 1f;
            zoom.reset();
            applyZoom();
        }
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    private void applyZoom() {
        if (scale > 1f) {
            setScaleType(ScaleType.MATRIX);
            Matrix m = new Matrix();
            RectF base = fitRect();
            if (base != null) {
                m.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                        base, Matrix.ScaleToFit.FILL);
            }
            m.postConcat(zoom);
            setImageMatrix(m);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    /** Where a fitted, unzoomed photo lies in the view. */
    private RectF fitRect() {
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return null;
        }
        float w = getDrawable().getIntrinsicWidth();
        float h = getDrawable().getIntrinsicHeight();
        float s = Math.min(getWidth() / w, getHeight() / h);
        float left = (getWidth() - w * s) / 2;
        float top = (getHeight() - h * s) / 2;
        return new RectF(left, top, left + w * s, top + h * s);
    }

    private RectF displayRect() {
        RectF rect = fitRect();
        if (rect != null && scale > 1f) {
            zoom.mapRect(rect);
        }
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomable) {
            scaleDetector.onTouchEvent(event);
        }
        tapDetector.onTouchEvent(event);
        return true;
    }
}
