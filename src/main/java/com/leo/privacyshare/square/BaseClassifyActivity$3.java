package com.leo.privacyshare.square;

import android.support.v4.widget.SwipeRefreshLayout;

final class BaseClassifyActivity$3
  implements SwipeRefreshLayout.OnRefreshListener
{
  final BaseClassifyActivity activity;

  BaseClassifyActivity$3(BaseClassifyActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onRefresh()
  {
    // Pull-to-refresh restarts from page 1, which replaces the list on success.
    this.activity.page = 1;
    this.activity.hasMore = true;
    this.activity.loadPage();
  }
}
