/*
 * Draws a watermark strip one bitmap tall along the bottom edge of the view, repeating the bitmap
 * across it. init loads the bitmap and puts it on the paint as a repeating BitmapShader, and
 * onDraw fills a rectangle with that paint.
 */
package com.leo.privacyshare.basedetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.leo.privacyshare.R;

public class LongPictureSignView extends View {

    Bitmap mBitmap = null;
    BitmapShader mBitmapShader = null;
    Paint mPaint = null;

    public LongPictureSignView(Context context) {
        super(context);
        init();
    }

    public LongPictureSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LongPictureSignView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The drawable is cast to BitmapDrawable, so long_pic_wartermark must be a bitmap
        // resource.
        mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.long_pic_wartermark)).getBitmap();
        mBitmapShader = new BitmapShader(
                mBitmap,
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT
        );
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(mBitmapShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            int w = getWidth();
            int h = getHeight();
            // The shader tiles from the canvas origin, so the canvas is moved to the top of the
            // strip to keep the tile edges aligned with the strip.
            canvas.save();
            // For a 300px-tall view and a 40px bitmap, the canvas moves down 260px, so the
            // rectangle covers y 260 to 300. A view shorter than the bitmap gives a negative
            // shift, and the top of the strip is clipped.
            canvas.translate(0, h - mBitmap.getHeight());
            canvas.drawRect(0, 0, w, mBitmap.getHeight(), mPaint);
            canvas.restore();
        }
    }
}
