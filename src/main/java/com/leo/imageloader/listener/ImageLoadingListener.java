package com.leo.imageloader.listener;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Hears the stages of one image load. The loader calls it on the main thread.
 */
public interface ImageLoadingListener
{
  void onLoadingStarted(String imageUri, View view);

  void onLoadingFailed(String imageUri, View view, FailReason failReason);

  void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

  void onLoadingCancelled(String imageUri, View view);
}
