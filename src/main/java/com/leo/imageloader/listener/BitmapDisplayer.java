package com.leo.imageloader.listener;

import android.graphics.Bitmap;

/**
 * Shows a finished bitmap in its target; loadedFrom tells where the bitmap came from.
 */
public abstract interface BitmapDisplayer
{
  public abstract void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom);
}
