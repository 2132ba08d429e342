package com.leo.imageloader.listener;

/**
 * How a bitmap is scaled down to its target size while decoding.
 */
public enum ImageScaleType
{
  // power-of-2 subsampling: fast, for thumbnails
  THUMBNAIL(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2),
  IN_SAMPLE_INT(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT),
  // scaled down exactly to the target size
  SCALED(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY),
  EXACTLY_STRETCHED(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED);

  public final com.nostra13.universalimageloader.core.assist.ImageScaleType type;

  ImageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType type)
  {
    this.type = type;
  }
}
