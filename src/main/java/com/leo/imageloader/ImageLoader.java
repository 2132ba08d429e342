/*
 * Wraps two independent Universal-Image-Loader engines behind the app's own types, so callers
 * never touch the engine classes. A caller picks a shared loader, calls init with a config built
 * by config.ImageLoaderBuilder, then loads images. Every displayImage and loadImage overload
 * funnels into one engine call, turning ImageOptions into the engine's display options and the app
 * listener into an engine listener through wrap. Cache access and pause, resume and stop pass
 * straight to the same engine.
 */
package com.leo.imageloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Loads images into views or bitmaps on background threads, caching them in memory and on disk.
 * Runs on the Universal-Image-Loader engine; the app's own downloader serves every URI (see
 * config.ImageLoaderBuilder). Two shared loaders exist, each with its own threads and caches.
 */
public class ImageLoader
{
  private static final ImageLoader INSTANCE = new ImageLoader();
  private static final ImageLoader SECOND_INSTANCE = new ImageLoader();

  /**
   * The empty anonymous subclass reaches the engine's protected constructor, so each wrapper gets
   * its own engine rather than the engine's static singleton.
   */
  private final com.nostra13.universalimageloader.core.ImageLoader loader = new com.nostra13.universalimageloader.core.ImageLoader() {};

  public static ImageLoader getInstance()
  {
    return INSTANCE;
  }

  public static ImageLoader getSecondInstance()
  {
    return SECOND_INSTANCE;
  }

  /** Configures the loader; a later call replaces the earlier configuration. */
  public synchronized void init(ImageLoaderConfig config)
  {
    // The engine ignores init on an instance that is already configured, so it is destroyed first;
    // without that, the new configuration would never take effect.
    if (this.loader.isInited())
      this.loader.destroy();
    this.loader.init(config.configuration);
  }

  public void displayImage(String uri, ImageView imageView)
  {
    displayImage(uri, imageView, null, null, null);
  }

  public void displayImage(String uri, ImageView imageView, ImageOptions options)
  {
    displayImage(uri, imageView, options, null, null);
  }

  public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener)
  {
    displayImage(uri, imageView, null, null, listener);
  }

  public void displayImage(String uri, ImageView imageView, ImageOptions options, ImageLoadingListener listener)
  {
    displayImage(uri, imageView, options, null, listener);
  }

  public void displayImage(String uri, ImageView imageView, ImageOptions options, ImageSize targetSize)
  {
    displayImage(uri, imageView, options, targetSize, null);
  }

  private void displayImage(String uri, ImageView imageView, ImageOptions options, ImageSize targetSize, ImageLoadingListener listener)
  {
    // A null options value makes the engine fall back to the default options from the
    // configuration. The trailing null means no progress listener.
    this.loader.displayImage(uri, new ImageViewAware(imageView), options == null ? null : options.displayImageOptions, targetSize, wrap(listener), null);
  }

  public void loadImage(String uri, ImageLoadingListener listener)
  {
    loadImage(uri, null, null, listener);
  }

  public void loadImage(String uri, ImageSize targetSize, ImageLoadingListener listener)
  {
    loadImage(uri, targetSize, null, listener);
  }

  public void loadImage(String uri, ImageSize targetSize, ImageOptions options, ImageLoadingListener listener)
  {
    // No view is involved here, so the loaded bitmap reaches the caller only through the listener.
    this.loader.loadImage(uri, targetSize, options == null ? null : options.displayImageOptions, wrap(listener), null);
  }

  /** Loads on the calling thread; null when the image can't be loaded. */
  public Bitmap loadBitmap(String uri)
  {
    return this.loader.loadImageSync(uri);
  }

  public DiskCache getDiskCache()
  {
    return this.loader.getDiskCache();
  }

  public void clearMemoryCache()
  {
    this.loader.clearMemoryCache();
  }

  public void pause()
  {
    this.loader.pause();
  }

  public void resume()
  {
    this.loader.resume();
  }

  public void stop()
  {
    this.loader.stop();
  }

  /**
   * Adapts an app listener to the engine's interface and forwards each of the four stages
   * unchanged, except the failure: its engine reason is rebuilt as the app's FailReason from the
   * same type and cause. A null listener stays null.
   */
  private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener wrap(final ImageLoadingListener listener)
  {
    if (listener == null)
      return null;
    return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener()
    {
      public void onLoadingStarted(String imageUri, View view)
      {
        listener.onLoadingStarted(imageUri, view);
      }

      public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
      {
        listener.onLoadingFailed(imageUri, view, new FailReason(failReason.getType(), failReason.getCause()));
      }

      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
      {
        listener.onLoadingComplete(imageUri, view, loadedImage);
      }

      public void onLoadingCancelled(String imageUri, View view)
      {
        listener.onLoadingCancelled(imageUri, view);
      }
    };
  }
}
