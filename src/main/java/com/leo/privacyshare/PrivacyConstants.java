/*
 * Shared constants: a content URI, drawable ids and cache directory paths. AVATAR_DIR and
 * LOGIN_IMAGE_DIR are computed from App.getInstance() when the class loads, so the class must not
 * be used before App.onCreate has run.
 */
package com.leo.privacyshare;

import android.net.Uri;

/**
 * 常量 Uri和缓存文件路径
 * <p>
 */
public final class PrivacyConstants {
    public static final Uri HIDE_IMAGE_URI = Uri.parse("content://com.leo.privacyshare.provider/hide_image_leo");

    public static final Integer[] HIDE_ICON_IDS = {R.drawable.weather_bg_5, R.drawable.weather_bg_8, R.drawable.weather_bg_11, R.drawable.weather_bg_12, R.drawable.weather_bg_31};
    // 头像缓存文件地址
    public static final String AVATAR_DIR = App.getInstance().getExternalCacheDir() + "/avatar";
    public static final String LOGIN_IMAGE_DIR = App.getInstance().getExternalCacheDir() + "/loginimg";
}
