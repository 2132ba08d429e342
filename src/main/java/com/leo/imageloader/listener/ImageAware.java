package com.leo.imageloader.listener;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The target a loaded image is shown in, with the size it wants.
 */
public interface ImageAware
{
  int getWidth();

  int getHeight();

  int getScaleType();

  View getWrappedView();

  boolean isCollected();

  int getViewHashCode();

  boolean setImageDrawable(Drawable drawable);

  boolean setImageBitmap(Bitmap bitmap);
}
