/*
 * Gathers engine settings in an ImageLoaderConfiguration.Builder and turns them into an
 * ImageLoaderConfig for ImageLoader.init. Most setters forward directly. The downloader and
 * default options wait until build, which first fills any missing part from an
 * ImageLoaderDefaults.
 */
package com.leo.imageloader.config;

import android.content.Context;

import com.leo.imageloader.ImageLoaderConfig;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.cache.CacheFileNameGenerator;
import com.leo.imageloader.listener.ProcessingType;
import com.leo.imageloader.support.ImageLoaderDefaults;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.concurrent.Executor;

/**
 * Collects a loader's settings: threads, memory and disk cache, default options and downloader.
 */
public class ImageLoaderBuilder
{
  private final Context context;
  private final ImageLoaderConfiguration.Builder builder;
  private ImageOptions defaultOptions;
  private ImageLoaderDefaults defaults;
  /**
   * Only applyDefaults assigns this field, so the downloader always comes from the defaults'
   * createImageDownloader.
   */
  private ImageDownloader downloader;

  public ImageLoaderBuilder(Context context)
  {
    // The application context is kept, so the configuration does not hold on to whatever context
    // the caller passed, such as an activity.
    this.context = context.getApplicationContext();
    this.builder = new ImageLoaderConfiguration.Builder(this.context);
  }

  public ImageLoaderBuilder setTaskExecutor(Executor executor)
  {
    this.builder.taskExecutor(executor);
    return this;
  }

  /** Runs the tasks whose image is already in the disk cache. */
  public ImageLoaderBuilder setCachedTaskExecutor(Executor executor)
  {
    this.builder.taskExecutorForCachedImages(executor);
    return this;
  }

  public ImageLoaderBuilder setThreadPoolSize(int size)
  {
    this.builder.threadPoolSize(size);
    return this;
  }

  public ImageLoaderBuilder setThreadPriority(int priority)
  {
    this.builder.threadPriority(priority);
    return this;
  }

  public ImageLoaderBuilder setMemoryCachePercent(int percent)
  {
    this.builder.memoryCacheSizePercentage(percent);
    return this;
  }

  public ImageLoaderBuilder setDiskCacheSize(int bytes)
  {
    this.builder.diskCacheSize(bytes);
    return this;
  }

  public ImageLoaderBuilder setDefaultOptions(ImageOptions options)
  {
    this.defaultOptions = options;
    return this;
  }

  public ImageLoaderBuilder denyCacheImageMultipleSizesInMemory()
  {
    this.builder.denyCacheImageMultipleSizesInMemory();
    return this;
  }

  public ImageLoaderBuilder diskCacheFileNameGenerator(CacheFileNameGenerator generator)
  {
    this.builder.diskCacheFileNameGenerator(generator);
    return this;
  }

  public ImageLoaderBuilder tasksProcessingOrder(ProcessingType type)
  {
    // Converted by constant name: FIFO and LIFO map to the engine constants of the same name.
    this.builder.tasksProcessingOrder(QueueProcessingType.valueOf(type.name()));
    return this;
  }

  public ImageLoaderBuilder setDefaults(ImageLoaderDefaults defaults)
  {
    this.defaults = defaults;
    return this;
  }

  /** Fills the parts not set yet from the defaults. */
  public ImageLoaderBuilder applyDefaults()
  {
    // Each part is filled only while it is still null, so values set earlier win. setDefaults has
    // to come before the first applyDefaults or build to change parts that are already filled.
    if (this.defaults == null)
      this.defaults = new ImageLoaderDefaults();
    if (this.downloader == null)
      this.downloader = this.defaults.createImageDownloader(this.context);
    if (this.defaultOptions == null)
      this.defaultOptions = this.defaults.createDefaultOptions();
    return this;
  }

  public ImageLoaderConfig build()
  {
    // Because build runs applyDefaults itself, downloader and defaultOptions are never null below.
    applyDefaults();
    this.builder.imageDownloader(this.downloader);
    // These are the options the engine uses for loads whose ImageOptions is null.
    this.builder.defaultDisplayImageOptions(this.defaultOptions.displayImageOptions);
    return new ImageLoaderConfig(this.builder.build());
  }
}
