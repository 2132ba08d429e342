package com.leo.imageloader.listener;

/**
 * Target width and height in pixels; the bitmap is decoded down to about this size.
 */
public class ImageSize
  extends com.nostra13.universalimageloader.core.assist.ImageSize
{
  public ImageSize(int width, int height)
  {
    super(width, height);
  }
}
