/*
 * Singleton entry point for the ad platform. start stores the context, reads the app key and
 * channel, sets up preferences and the business manager, then runs MaxSdk setup and resource
 * registration. setAdConfig later swaps in an AdConfig and starts init tasks for AdMob, Yeahmobi
 * and Baidu. Most state is static, so the context, key, channel, debug flag and preload list are
 * shared by all callers. start must run first: AdmobInitTask uses appContext directly, and
 * HttpRequester rejects a null context.
 */
package com.leo.platformlib;

import android.content.Context;

import com.leo.leoadlib.MaxSdk;
import com.leo.platformlib.business.ChannelConfig;
import com.leo.platformlib.business.core.BusinessManager;
import com.leo.platformlib.business.core.NetworkInfo2;
import com.leo.platformlib.config.Constants;
import com.leo.platformlib.entity.AdConfig;
import com.leo.platformlib.preference.SPHelper;
import com.leo.platformlib.tools.Debug;
import com.leo.privacyshare.TaskExecutor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class LeoAdPlatform {
  private static LeoAdPlatform instance;
  public static String appKey = "";
  public static String channel = "";
  static Context appContext;
  /**
   * Defaults to true, so logging guarded by isDebug stays on until start sets the flag.
   */
  private static boolean debug = true;

  private String placeholder = "";
  /**
   * Posts Yeahmobi init to the main thread only when the config lists at least one yeahmobi id; a
   * null or empty list skips it.
   */
  private void initYeahmobi() {
    List<String> ypubisherList = adConfig.getIdList("yeahmobi");
    if (ypubisherList!=null&&ypubisherList.size()>0) {
      TaskExecutor.runOnMainThread(new YeahmobiInitTask(this,ypubisherList));
    }
  }

  public static List<String> preloadList;

  public static boolean isDebug() {
    return debug;
  }

  /**
   * Returns false when no preload list is set or it is empty; otherwise it is a plain contains
   * check on the network name.
   */
  public static boolean isPreloaded(String networkName) {
    if (preloadList != null && preloadList.size() > 0) {
      return preloadList.contains(networkName);
    }
    return false;
  }

  public static boolean broadcastOnClick =false;
  public static boolean enabled = false;
  public static ChannelConfig networkListener = new NetworkChangeListener();

  private LeoAdPlatform() {
  }

  /**
   * Creates the instance on first call; synchronized so that concurrent first calls still share
   * one object.
   */
  public static synchronized LeoAdPlatform getInstance() {
    if (instance == null) {
      instance = new LeoAdPlatform();
    }
    return instance;
  }

  /**
   * A null context is rejected before any static state changes.
   */
  public void start(Context context, boolean debug) {
    if (context == null) {
      throw new IllegalArgumentException("sContext is null");
    }
    // Keeps the context exactly as passed; only SPHelper is given the application context.
    appContext = context;
    LeoAdPlatform.appKey = NetworkInfo2.getAppKey();
    channel = NetworkInfo2.getChannel();


    LeoAdPlatform.debug = debug;
    SPHelper.init(context.getApplicationContext());
    BusinessManager.getInstance(context).init();
    initSdks();

  }

  /**
   * Runs the MaxSdk setup and the advertising id call on the calling thread, then hands resource
   * registration to TaskExecutor.
   */
  private static void initSdks() {
    MaxSdk.init(LeoAdPlatform.appContext, LeoAdPlatform.appContext.getPackageName(), appKey, "");
    MaxSdk.getInstance().asyncFetchAdverstingId();
    TaskExecutor.execute(new ResourceRegisterTask());
  }

  public void needBroadcastOnClick(boolean broadcastOnClick) {
    LeoAdPlatform.broadcastOnClick = broadcastOnClick;
  }

  /**
   * A null list is ignored and the earlier list stays; the list is kept by reference, not copied.
   */
  public void setPreloadSet(List<String> preloadList) {
    if (preloadList != null) {
      LeoAdPlatform.preloadList = preloadList;
    }
  }


  public static Context getAppContext() {
    return appContext;
  }

  /**
   * Starts with a default AdConfig, so getConfigValue and applyConfig have an object before
   * setAdConfig is called.
   */
  public  AdConfig adConfig = new AdConfig();
  /**
   * A null config keeps the current one, but applyConfig still runs, so network init is triggered
   * either way.
   */
  public void setAdConfig(AdConfig config) {
    if (config != null) {
      adConfig = config;
    }
    applyConfig();
  }

  /**
   * AdMob is posted only for a non-empty key map; Yeahmobi and Baidu each check their own id
   * lists. On repeated calls, AdmobInitTask's same-key check and baiduInitialized prevent a second
   * init of those two SDKs.
   */
  private void applyConfig() {
    Map<String,String> map = adConfig.getKeyMap();
    if(map!=null&&!map.isEmpty())
    TaskExecutor.runOnMainThread(new AdmobInitTask(this,map));
    initYeahmobi();
    initBaidu();
  }

  /**
   * Turns a missing map, an empty map or a missing entry into "", so callers never get null from
   * this method.
   */
  public String getConfigValue(Constants.AdSource source){
    Map<String,String> map = adConfig.getKeyMap();
    String re = "";
    if(map!=null&&!map.isEmpty()){
      re = map.get(source.key)==null?"":map.get(source.key);
    }
    return re;
  }

  // Reads the bundled default Baidu ad config from the assets.
  String readDefaultConfig(Context context) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(context.getAssets().open("baidu_ad_default_config.json"));
      int result;
      byte[] temp = new byte[1024];
      // Copies the file in 1 KB chunks until read returns no more bytes; for example, a 2500-byte
      // asset arrives as chunks of 1024, 1024 and 452.
      do {
        result = bis.read(temp);
        if (result > 0) {
          outputStream.write(temp, 0, result);
        }
      } while (result > 0);
    } catch (IOException e) {
      // On a read failure, the bytes copied so far are still returned; a missing asset gives an
      // empty string, which BaiduInitTask reports as failure.
      Debug.e("", "IOException :" + e.getMessage());
    } finally {
      if (bis != null) {
        try {
          bis.close();
        } catch (IOException e) {
        }
      }
    }
    // Decodes the bytes with the platform default charset.
    return outputStream.toString();
  }
   /**
    * Shared across threads: BaiduInitTask reads it for an early exit, and DuAdInitTask checks and
    * sets it on the main thread.
    */
   static boolean baiduInitialized = false;
  /**
   * The baidu id list only decides whether init runs; the SDK is given the bundled asset config,
   * not these ids.
   */
  private void initBaidu() {

    List<String> baiduIds = adConfig.getIdList("baidu");
    if (baiduIds != null && baiduIds.size() > 0) {
      TaskExecutor.execute(new BaiduInitTask(this));
    }
  }
}
