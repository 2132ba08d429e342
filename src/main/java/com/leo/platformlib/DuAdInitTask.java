package com.leo.platformlib;

import com.duapps.ad.base.DuAdNetwork;

class DuAdInitTask implements Runnable {

  final BaiduInitTask owner;
  final  String config;
  DuAdInitTask(BaiduInitTask baiduInitTask, String config) {
    this.owner = baiduInitTask;
    this.config = config;
  }

  @Override
  public void run() {
    // Checked again here on the main thread: two background tasks can both pass the first check.
    if (LeoAdPlatform.baiduInitialized) {
      return;
    }
    DuAdNetwork.init(LeoAdPlatform.appContext, config);
    // Set only after init returns, so an exception from init leaves the flag false.
    LeoAdPlatform.baiduInitialized = true;
  }
}
