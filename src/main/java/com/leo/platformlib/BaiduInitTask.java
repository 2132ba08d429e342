/*
 * First step of Baidu ad setup: reads the bundled default config, then posts a DuAdInitTask to the
 * main thread, which runs the SDK init and sets LeoAdPlatform.baiduInitialized.
 */
package com.leo.platformlib;

import android.text.TextUtils;

import com.leo.platformlib.tools.Debug;
import com.leo.privacyshare.TaskExecutor;

class BaiduInitTask implements Runnable {

    final LeoAdPlatform platform;

    BaiduInitTask(LeoAdPlatform platform) {
      this.platform = platform;
    }
    @Override
    public void run() {
      // This check is only an early exit; the flag is set later by DuAdInitTask.
      if (LeoAdPlatform.baiduInitialized) {
        Debug.d("AD_LOG_PL", "baidu sdk has been initialized");
        return;
      }
      String config = platform.readDefaultConfig(LeoAdPlatform.appContext);

      if (!TextUtils.isEmpty(config)) {
        if (LeoAdPlatform.isDebug()) {
          Debug.d("AD_LOG_PL", "init baidu sdk succeed, default config is=" + config);
        }
        TaskExecutor.runOnMainThread(new DuAdInitTask(this, config));
      } else {
        Debug.d("AD_LOG_PL", "init baidu sdk failed, default config is empty");
      }
    }}
