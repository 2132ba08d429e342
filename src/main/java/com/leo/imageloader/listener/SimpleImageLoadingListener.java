package com.leo.imageloader.listener;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A listener that ignores every stage; subclasses override the stages they need.
 */
public class SimpleImageLoadingListener
  implements ImageLoadingListener
{
  public void onLoadingStarted(String imageUri, View view)
  {
  }

  public void onLoadingFailed(String imageUri, View view, FailReason failReason)
  {
  }

  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
  {
  }

  public void onLoadingCancelled(String imageUri, View view)
  {
  }
}
