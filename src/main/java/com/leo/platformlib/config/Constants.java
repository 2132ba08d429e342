package com.leo.platformlib.config;

public final class Constants {

    /**
     * AdMob app id the SDK was last initialized with; empty until AdmobInitTask runs.
     */
    public static String admobKey = "";

    /**
     * OpenRTB device type: phone.
     */
    public static final int DEVICE_TYPE = 4;

    /**
     * Ad sources, by their key in the ad config's key map.
     */
    public enum AdSource {
        ADMOB("admob"), FACEBOOK("facebook"), BAIDU("baidu"), YEAHMOBI("yeahmobi");

        public final String key;

        AdSource(String key) {
            this.key = key;
        }
    }
}
