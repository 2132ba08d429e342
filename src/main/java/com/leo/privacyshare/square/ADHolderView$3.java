package com.leo.privacyshare.square;

import com.leo.privacyshare.utils.AppLog;

/**
 * On a URL load timeout, logs the holder's URL and passes the holder to handleTimeout.
 */
final class ADHolderView$3
  extends ADHolderView.TimeoutCallback
{
  final ADHolderView holder;

  ADHolderView$3(ADHolderView view)
  {
    // TimeoutCallback is an inner class, so it needs the enclosing ADHolderView.
    view.super();
    this.holder = view;
  }
  
  @Override
  final void onTimeout()
  {
    AppLog.debug(ADHolderView.TAG, "AD_LOG:loadUrl timeout:" + this.holder.url);
    ADHolderView.handleTimeout(this.holder);
  }
}
