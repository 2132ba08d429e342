/*
 * Adapts the engine's DisplayImageOptions behind an app-side builder. Each setter forwards to one
 * shared engine builder, and build freezes it into an ImageOptions whose displayImageOptions field
 * ImageLoader hands to the engine. The displayer setter also translates the engine's callback into
 * the app's BitmapDisplayer, ImageViewAware and LoadedFrom types.
 */
package com.leo.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.leo.imageloader.listener.BitmapDisplayer;
import com.leo.imageloader.listener.ImageScaleType;
import com.leo.imageloader.listener.ImageViewAware;
import com.leo.imageloader.listener.LoadedFrom;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * How one image is loaded and shown: placeholders, caching, decoding and display. Listeners and
 * displayers are called on the main thread.
 */
public final class ImageOptions
{
  public final DisplayImageOptions displayImageOptions;

  private ImageOptions(DisplayImageOptions displayImageOptions)
  {
    this.displayImageOptions = displayImageOptions;
  }

  public static class Builder
  {
    /**
     * The main-looper handler makes the engine post display and listener callbacks to the main
     * thread.
     */
    private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().handler(new Handler(Looper.getMainLooper()));
    private boolean skipCache;

    public Builder showImageOnLoading(int resId)
    {
      this.builder.showImageOnLoading(resId);
      return this;
    }

    public Builder showImageForEmptyUri(int resId)
    {
      this.builder.showImageForEmptyUri(resId);
      return this;
    }

    public Builder showImageOnFail(int resId)
    {
      this.builder.showImageOnFail(resId);
      return this;
    }

    public Builder resetViewBeforeLoading(boolean reset)
    {
      this.builder.resetViewBeforeLoading(reset);
      return this;
    }

    public Builder cacheInMemory(boolean cache)
    {
      this.builder.cacheInMemory(cache);
      return this;
    }

    public Builder cacheOnDisk(boolean cache)
    {
      this.builder.cacheOnDisk(cache);
      return this;
    }

    /** Keeps the loaded image in neither cache, whatever the other settings say. */
    public Builder skipCache(boolean skip)
    {
      this.skipCache = skip;
      return this;
    }

    public Builder considerExifParams(boolean consider)
    {
      this.builder.considerExifParams(consider);
      return this;
    }

    public Builder bitmapConfig(Bitmap.Config config)
    {
      this.builder.bitmapConfig(config);
      return this;
    }

    public Builder imageScaleType(ImageScaleType scaleType)
    {
      // Hands over the engine constant that the enum entry carries, so SCALED becomes EXACTLY; a
      // null scaleType throws NullPointerException.
      this.builder.imageScaleType(scaleType.type);
      return this;
    }

    /** The displayer is given only images bound for an ImageView. */
    public Builder displayer(final BitmapDisplayer displayer)
    {
      this.builder.displayer(new com.nostra13.universalimageloader.core.display.BitmapDisplayer()
      {
        public void display(Bitmap bitmap, ImageAware imageAware, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom)
        {
          View view = imageAware.getWrappedView();
          // Targets that wrap no ImageView, such as a null view, are skipped. LoadedFrom is
          // converted by constant name, which works because both enums name NETWORK, DISC_CACHE
          // and MEMORY_CACHE.
          if (view instanceof ImageView)
            displayer.display(bitmap, new ImageViewAware((ImageView)view), LoadedFrom.valueOf(loadedFrom.name()));
        }
      });
      return this;
    }

    public ImageOptions build()
    {
      // Applied only here, after every other setter, so skipCache wins in any call order:
      // cacheOnDisk(true).skipCache(true) still builds with both caches off. The flags are written
      // into the shared engine builder, so a later build from this Builder keeps them off even
      // after skipCache(false).
      if (this.skipCache)
        this.builder.cacheInMemory(false).cacheOnDisk(false);
      return new ImageOptions(this.builder.build());
    }
  }
}
