package com.leo.imageloader.utils;

import com.leo.privacyshare.utils.AppLog;
import com.nostra13.universalimageloader.utils.L;

/**
 * Log helpers of the image loader.
 */
public final class ImageCacheUtils
{
  private static final String TAG = "ImageLoader";

  /** The loader engine logs only while the app's log is on. */
  public static void init()
  {
    L.writeLogs(AppLog.enabled);
  }

  public static void warn(String message)
  {
    AppLog.warn(TAG, message);
  }
}
