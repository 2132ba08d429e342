/*
 * Reads the "admob" entry from the config map and starts the Mobile Ads SDK with it;
 * LeoAdPlatform.applyConfig posts it to the main thread.
 */
package com.leo.platformlib;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.leo.platformlib.config.Constants;
import com.leo.platformlib.tools.Debug;

import java.util.Map;

class AdmobInitTask implements Runnable{

  final LeoAdPlatform platform;
  final Map config;
  AdmobInitTask(LeoAdPlatform platform,Map config) {
    this.platform = platform;
    this.config = config;
  }

  @Override
  public void run() {
    if(config.containsKey("admob")){
      String id = (String) config.get("admob");
      // An empty id is skipped, and so is the id already in Constants.admobKey, so pushing the
      // same config again does not re-initialize the SDK.
      if (TextUtils.isEmpty(id)||Constants.admobKey.equals(id)) {
        return ;
      }
      Constants.admobKey = id;

      Context context = LeoAdPlatform.appContext.getApplicationContext();
      MobileAds.initialize(context,id);
      Debug.d("AD_LOG_PL","init admob sdk" + " with key = " +id);
    }
  }
}
