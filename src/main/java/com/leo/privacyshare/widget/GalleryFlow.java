package com.leo.privacyshare.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.leo.privacyshare.R;

/**
 * Gallery that moves and zooms its children by their distance from the centre.
 */
public class GalleryFlow extends EcoGallery {

	private Camera mCamera = new Camera();

	/**
	 * The maximum angle the Child View can be rotated by
	 */
	private int mMaxRotationAngle = 60;

	/**
	 * The maximum zoom on the centre Child
	 */
	private int mMaxZoom = -120;

	/**
	 * The Centre of the Coverflow
	 */
	private int mCoveflowCenter;

	private float translatePram1 = 0.5f;

	private float zoomPram1 = 0.8f;

	public GalleryFlow(Context context) {
		super(context);
		// Lets getChildStaticTransformation run for every child on each draw, which is where the
		// move, zoom and border fade happen.
		this.setStaticTransformationsEnabled(true);
		setData();
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
		setData();
	}

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
		setData();
	}

	/**
	 * Get the max rotational angle of the image
	 * 
	 * @return the mMaxRotationAngle
	 */
	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	/**
	 * Sets the maximum angle of the rotation
	 * 
	 * @param maxRotationAngle the mMaxRotationAngle to set
	 */
	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	/**
	 * @return the mMaxZoom
	 */
	public int getMaxZoom() {
		return mMaxZoom;
	}

	/**
	 * Set the max zoom of the Centre Image
	 * 
	 * @param maxZoom the mMaxZoom to set
	 */
	public void setMaxZoom(int maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * Get the Center of the Coverflow
	 * 
	 * @return The centre of this Coverflow.
	 */
	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	/**
	 * Get the Centre of the View
	 * 
	 * @param view
	 * @return The centre of the given view.
	 */
	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	/**
	 * The context must be an Activity; any other context fails the cast. At most 320 dpi, a larger
	 * translatePram1 gives a smaller f for the same offset, and zoomPram1 1.8 pushes off-centre
	 * children back more than 0.8 does.
	 */
	private void setData() {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.densityDpi > 320) {
			translatePram1 = 0.5f;
			zoomPram1 = 0.8f;
		} else {
			// 转换比例1,水平转换比例
			translatePram1 = 0.65f;
			// 转换比例2,缩放参数
			zoomPram1 = 1.8f;
		}
	}

	@SuppressWarnings("static-access")
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		final int childCenter = getCenterOfView(child);

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		int imageHeight = child.getHeight();
		int imageWidth = child.getWidth();

		final Matrix imageMatrix = t.getMatrix();
		// Uses the centre cached in onSizeChanged, while calculateOffsetOfCenter recomputes it.
		int deltaCoflow = mCoveflowCenter - childCenter;
		// 求图片中心到coverflow中心的偏移量
		final float offsetofCenter = calculateOffsetOfCenter(child);
		// mCamera is shared by all children, so each child's translate is wrapped in save/restore
		// to keep it from adding to the next one.
		mCamera.save();
		// gf 实现水平移动部分
		float f = 1.0f;
		// Both branches give f = |offset| / translatePram1, so f is 0 at the centre and grows
		// outward.
		if (offsetofCenter < translatePram1) {
			f = (Math.abs(offsetofCenter)) / translatePram1;
		} else if (offsetofCenter > -translatePram1) {
			f = (Math.abs(offsetofCenter)) / translatePram1;
		}
		// 让图片转向中心，revenue起了一个方向的作用,
		float revenue = -offsetofCenter * f;
		// Worked example: with offset 0.5 and translatePram1 0.65, f ≈ 0.77, revenue ≈ -0.38 and x
		// ≈ -8.9. Z grows with pixel distance from the centre, so the centre child is drawn
		// largest.
		mCamera.translate(f * revenue * 30, 0.0f, Math.abs((float) deltaCoflow) * zoomPram1);
		mCamera.getMatrix(imageMatrix);
		// 重新设置图片的对齐
		imageMatrix.preTranslate(-imageWidth / 2, -imageHeight / 2);
		imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
		mCamera.restore();

		//在这里进行圆圈渐变（通过阿尔法通道）
		if (child instanceof RelativeLayout) {
			float mOffsetCenter = Math.abs(offsetofCenter);
			// Border alpha is 255 at the centre and fades linearly to 0 at offset 0.4. For
			// example, offset 0.2 gives alpha 127.
			float leftPercent = mOffsetCenter > 0.4 ? 0 : (0.4f - mOffsetCenter) / 0.4f;
			int colorPercent = (int) (255 * leftPercent);
			// Every RelativeLayout child must hold a CircleImageView with id home_pic.
			CircleImageView circleImageView = (CircleImageView) child.findViewById(R.id.home_pic);
			circleImageView.setBorderColor(Color.argb(colorPercent, 32, 204, 204));
		}
		return true;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cached only here, so a padding change without a size change leaves it stale.
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Calculate the Offset from the current view to the centre of the
	 * coverFlow.
	 * 
	 * @param current
	 *            The child View
	 * @return The offset from the centre
	 */
	protected float calculateOffsetOfCenter(View current) {
		// 得到中长
		final int coflowCenterX = getCenterOfCoverflow();
		// 得到图片的中心值
		final int childCenter = getCenterOfView(current);
		// 计算偏移量
		int offset = childCenter - coflowCenterX;
		// Worked example: width 720 with no padding gives centre 360, and a child centred at 540
		// gives 0.5. Results are clamped to [-1, 1].
		float offsetCenter = offset * 1.0f / coflowCenterX;
		offsetCenter = Math.min(offsetCenter, 1.0f);
		offsetCenter = Math.max(offsetCenter, -1.0f);
		return offsetCenter;
	}
}
