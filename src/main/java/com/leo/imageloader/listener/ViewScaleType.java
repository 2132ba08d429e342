package com.leo.imageloader.listener;

import android.widget.ImageView;

/**
 * Maps ImageView scale types onto two int codes, FIT (1) and CROP (2).
 */
public final class ViewScaleType
{
  public static final int FIT = 1;
  public static final int CROP = 2;
  private static final int[] VALUES = { 1, 2 };

  protected ViewScaleType()
  {
  }

  /**
   * The FIT types and CENTER_INSIDE give FIT, and every other type gives CROP.
   */
  public static int fromImageView(ImageView imageView)
  {
    switch (imageView.getScaleType())
    {
    case FIT_CENTER:
    case FIT_XY:
    case FIT_START:
    case FIT_END:
    case CENTER_INSIDE:
      return 1;
    }
    return 2;
  }

  public static int[] values()
  {
    // Returns a copy so callers cannot change the shared array.
    return (int[])VALUES.clone();
  }
}
