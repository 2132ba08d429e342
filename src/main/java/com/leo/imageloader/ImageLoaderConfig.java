package com.leo.imageloader;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The settings one ImageLoader runs with; made by config.ImageLoaderBuilder.
 */
public final class ImageLoaderConfig
{
  final ImageLoaderConfiguration configuration;

  public ImageLoaderConfig(ImageLoaderConfiguration configuration)
  {
    this.configuration = configuration;
  }
}
