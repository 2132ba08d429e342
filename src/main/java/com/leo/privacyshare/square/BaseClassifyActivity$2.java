package com.leo.privacyshare.square;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.SoftReference;

import pl.droidsonroids.gif.GifDrawable;

/**
 * GIFs play only while the list is idle. Reaching the end loads the next page.
 */
final class BaseClassifyActivity$2
  extends RecyclerView.OnScrollListener
{
  final BaseClassifyActivity activity;

  BaseClassifyActivity$2(BaseClassifyActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
  {
    super.onScrolled(recyclerView, dx, dy);
  }
  
  @Override
  public final void onScrollStateChanged(RecyclerView recyclerView, int newState)
  {
    super.onScrollStateChanged(recyclerView, newState);
    // State 0 is idle; any other state stops the GIFs.
    if (newState == 0) {
      for (SoftReference<GifDrawable> reference : this.activity.adapter.getCachedGifs())
      {
        GifDrawable gif = reference.get();
        if (gif != null) {
          gif.start();
        }
      }
      this.activity.adapter.startAnimation();
      LinearLayoutManager manager = (LinearLayoutManager)this.activity.recyclerView.getLayoutManager();
      int lastItem = manager.findLastVisibleItemPosition();
      int totalItem = this.activity.recyclerView.getLayoutManager().getItemCount();
      if (!this.activity.hasMore)
      {
        // At the end with no more pages and at least one full page, the list bounces up.
        if (lastItem >= totalItem - 1 && this.activity.items.size() >= 20) {
          this.activity.scrollToTop();
        }
      }
      else if (lastItem >= totalItem - 1 && !this.activity.loading)
      {
        // loading is set before the call, so further idle events at the end do not request the
        // same page again.
        this.activity.loading = true;
        this.activity.loadPage();
      }
    }
    else
    {
      for (SoftReference<GifDrawable> reference : this.activity.adapter.getCachedGifs())
      {
        GifDrawable gif = reference.get();
        if (gif != null) {
          gif.stop();
        }
      }
    }
  }
}
