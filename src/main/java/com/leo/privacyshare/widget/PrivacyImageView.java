/*
 * Overlays a square patch of a separately supplied photo at a random spot on top of the view's own
 * image. setExposeBitmap picks the position and maps that square back to photo pixels as if the
 * photo were scaled to fill the view and centred. onDraw then copies that region into the square.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.NumberFormatUtils;

public class PrivacyImageView extends ImageView {

	//原图显示区域
	private int mExposeSize = 0;
	private int mExposeX = 0;
	private int mExposeY = 0;

	private Bitmap mExposeBitmap = null;
	private Bitmap mMask;

	private Paint mPaint;

	private Rect srcRect;
	private Rect dstRect;
	
	public PrivacyImageView(Context context) {
		super(context);
		init();
	}

	public PrivacyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PrivacyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The patch side comes from a dimension resource. Both rects sit at the origin until
		// setExposeBitmap moves them.
		mExposeSize = getContext().getResources().getDimensionPixelSize(R.dimen.px200);
		srcRect = new Rect(0, 0, mExposeSize, mExposeSize);
		dstRect = new Rect(0, 0, mExposeSize, mExposeSize);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mExposeBitmap != null) {
			// An offscreen layer confines the DST_IN step below to the patch, leaving the image
			// drawn by super untouched.
			canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.drawBitmap(mExposeBitmap, srcRect, dstRect, mPaint);

			Xfermode xfOld = mPaint.getXfermode();
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			if (mMask != null) {
				canvas.drawBitmap(mMask, dstRect.left, dstRect.top, mPaint);
			}
			// Restores the previous mode so later draws with this paint are not masked.
			mPaint.setXfermode(xfOld);
			canvas.restore();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
	}

	public void setExposeBitmap(Bitmap photo) {
		if (photo != null && !photo.isRecycled()) {
			int w = getWidth();
			int h = getHeight();
			// Before layout, width and height read 0, so fallbacks are used.
			if (w <= 0) {
				w = NumberFormatUtils.getScreenWidth(); 
			}
			if (h <= 0) {
				h = getResources().getDimensionPixelSize(R.dimen.px180);
			}
			mExposeX = (int) ((w - mExposeSize) * Math.random());
			// Subtracting twice the size keeps the patch at least one size above the bottom; with
			// h=600 and size 200, y falls in [0,200).
			mExposeY = (int) ((h - mExposeSize * 2) * Math.random());
			
			dstRect.set(mExposeX, mExposeY, mExposeX + mExposeSize, mExposeY + mExposeSize);
			
			mExposeBitmap = photo;
			// A relatively wider view scales the photo to its width and crops top and bottom. For
			// a 1000x500 view and 500x500 photo, scale is 2, so startY is (250+y)/2.
			if ((float)w/h > (float)photo.getWidth()/photo.getHeight()) {
				float scaleSize = (float) w / photo.getWidth();
				float startX = mExposeX / scaleSize;
				float startY = ((photo.getHeight() * scaleSize - h) / 2 + mExposeY) / scaleSize;
				//开始、结束的位置
				srcRect.set((int)startX, (int)startY, (int)(startX + mExposeSize / scaleSize), (int)(startY + mExposeSize / scaleSize));
			} else {
				// Otherwise the photo scales to the view's height and is cropped evenly left and
				// right.
				float scaleSize = (float) h / photo.getHeight();
				float startX = ((photo.getWidth() * scaleSize - w) / 2 + mExposeX) / scaleSize;
				float startY = mExposeY / scaleSize;
				//开始、结束的位置
				srcRect.set((int)startX, (int)startY, (int)(startX + mExposeSize / scaleSize), (int)(startY + mExposeSize / scaleSize));
			}
		}
	}

}
