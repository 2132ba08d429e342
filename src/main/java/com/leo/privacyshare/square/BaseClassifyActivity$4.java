package com.leo.privacyshare.square;

import android.view.View;

final class BaseClassifyActivity$4
  implements View.OnClickListener
{
  final BaseClassifyActivity activity;

  BaseClassifyActivity$4(BaseClassifyActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    // The reload button retries from page 1, replacing any items shown.
    this.activity.page = 1;
    this.activity.hasMore = true;
    this.activity.loadPage();
  }
}
