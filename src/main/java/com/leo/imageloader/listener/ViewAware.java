/*
 * Wraps a View in a WeakReference so the loader can read its size and set its image without
 * keeping it alive. Subclasses draw through setDrawableInto and setBitmapInto, which the final
 * setters call only on the main thread while the view still exists.
 */
package com.leo.imageloader.listener;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.leo.imageloader.utils.ImageCacheUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class ViewAware
  implements ImageAware
{
  public ViewAware(View view)
  {
    this(view, true);
  }

  // The flag is ignored; the actual view size is always checked.
  private ViewAware(View view, boolean checkSize)
  {
    if (view == null)
      throw new IllegalArgumentException("view must not be null");
    // A weak reference lets the view be garbage-collected; isCollected then reports true.
    this.viewRef = new WeakReference(view);
    this.checkActualViewSize = true;
  }

  /**
   * Uses the laid-out width unless the params say wrap_content (-2). If that is 0, for example
   * before layout, it falls back to params.width, which may itself be -1 or -2.
   */
  public int getWidth()
  {
    int width = 0;
    View view = (View)this.viewRef.get();
    if (view != null)
    {
      ViewGroup.LayoutParams params = view.getLayoutParams();
      if ((this.checkActualViewSize) && (params != null) && (params.width != -2))
        width = view.getWidth();
      if ((width <= 0) && (params != null))
        width = params.width;
    }
    return width;
  }

  public int getHeight()
  {
    int height = 0;
    View view = (View)this.viewRef.get();
    if (view != null)
    {
      ViewGroup.LayoutParams params = view.getLayoutParams();
      if ((this.checkActualViewSize) && (params != null) && (params.height != -2))
        height = view.getHeight();
      if ((height <= 0) && (params != null))
        height = params.height;
    }
    return height;
  }

  /**
   * Always returns 2, which is ViewScaleType.CROP.
   */
  public int getScaleType()
  {
    return 2;
  }

  public View getWrappedView()
  {
    return (View)this.viewRef.get();
  }

  protected Reference<View> viewRef;
  protected boolean checkActualViewSize;

  public final boolean isCollected()
  {
    return this.viewRef.get() == null;
  }

  public final int getViewHashCode()
  {
    View view = (View)this.viewRef.get();
    // Once the view is collected, this wrapper's own identity hash is returned, so the value
    // changes at that point.
    return view == null ? super.hashCode() : view.hashCode();
  }

  public final boolean setImageDrawable(Drawable drawable)
  {
    // Returns false when called off the main thread or when the view is gone.
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      View view = (View)this.viewRef.get();
      if (view != null)
      {
        setDrawableInto(drawable, view);
        return true;
      }
    }
    else
    {
      ImageCacheUtils.warn("Can't set a drawable into view. You should call ImageLoader on UI thread for it.");
    }
    return false;
  }

  public final boolean setImageBitmap(Bitmap bitmap)
  {
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      View view = (View)this.viewRef.get();
      if (view != null)
      {
        setBitmapInto(bitmap, view);
        return true;
      }
    }
    else
    {
      ImageCacheUtils.warn("Can't set a bitmap into view. You should call ImageLoader on UI thread for it.");
    }
    return false;
  }

  protected abstract void setDrawableInto(Drawable drawable, View view);

  protected abstract void setBitmapInto(Bitmap bitmap, View view);
}
