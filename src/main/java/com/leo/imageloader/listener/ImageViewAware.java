/*
 * Puts drawables and bitmaps into an ImageView for the loader; both casts rely on the view passed
 * in being the ImageView given to the constructor.
 */
package com.leo.imageloader.listener;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageAware over an ImageView.
 */
public class ImageViewAware
  extends ViewAware
{
  public ImageViewAware(ImageView imageView)
  {
    super(imageView);
  }

  protected void setDrawableInto(Drawable drawable, View view)
  {
    ((ImageView)view).setImageDrawable(drawable);
  }

  protected void setBitmapInto(Bitmap bitmap, View view)
  {
    ((ImageView)view).setImageBitmap(bitmap);
  }
}
