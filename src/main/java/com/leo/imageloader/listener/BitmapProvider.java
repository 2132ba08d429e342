/*
 * Supplies a Bitmap on demand through a single method.
 */
package com.leo.imageloader.listener;

import android.graphics.Bitmap;

public abstract interface BitmapProvider
{
  public abstract Bitmap getBitmap();
}
