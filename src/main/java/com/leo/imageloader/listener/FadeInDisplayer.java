package com.leo.imageloader.listener;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import android.graphics.Bitmap;

/**
 * Sets the bitmap and fades its view in, except for bitmaps taken from the memory cache.
 */
public class FadeInDisplayer
  implements BitmapDisplayer
{
  private final int durationMillis;

  public FadeInDisplayer(int durationMillis)
  {
    this.durationMillis = durationMillis;
  }

  public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom)
  {
    imageAware.setImageBitmap(bitmap);
    if (loadedFrom != LoadedFrom.MEMORY_CACHE)
      FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), this.durationMillis);
  }
}
