package com.leo.imageloader.listener;

import android.graphics.Bitmap;

/**
 * Shows a finished bitmap in its target, as the given options direct.
 */
public abstract interface BitmapDisplayer
{
  public abstract void display(Bitmap bitmap, ImageAware imageAware, DisplayOptions options);
}
