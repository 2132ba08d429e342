package com.velvilix.mega.internal.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * <b>Summary:</b><br>
 * Some utility method for Leo mega sdk.<br>
 * <b>Details:</b><br>
 * Mainly used for app process.
 */
public final class Utility {

    /**
     * Cached after the first lookup and shared by all callers.
     */
    private static String androidId = null;

    /**
     * Convert several objects to Immutable container.
     * @param items The objects which wait for convert.
     * @param <T> Object type.
     * @return Immutable collection.
     */
    public static<T> Collection<T> asUnmodifiableCollection(final T... items) {
        // The result is a read-only view over the items array.
        return Collections.unmodifiableCollection(Arrays.asList(items));
    }

    /**
     * Get device id. The id is phone unique.
     * @param context {@link Context}
     * @return The id.
     */
    public static String getDeviceId(Context context) {
        // Only the context of the first call is used. A null ANDROID_ID is looked up again on the
        // next call.
        if (androidId == null) {
            ContentResolver cr = context.getContentResolver();
            androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /**
     * Check whether a string is null or empty.
     * @param data String to check.
     * @return Return true if null or empty.
     */
    public static boolean isNullOrEmpty(final String data) {
        return (data == null || data.length() == 0);
    }

    /**
     * Hash bytes with the given algorithm and return the digest as lowercase hex.
     *
     * @param mode Digest algorithm name.
     * @param bytes Input bytes.
     * @return Hex digest, or null if the algorithm is not supported.
     */
    private static String digest(final String mode, byte[] bytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(mode);
            messageDigest.update(bytes);
            byte[] digestBytes = messageDigest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte digestByte : digestBytes) {
                // Each byte becomes two hex digits, high nibble first. The & 0xf mask strips sign
                // extension: byte 0xAB (-85) >> 4 is -6, and -6 & 0xf is 0xa, so that byte gives
                // "ab". SHA-1's 20 bytes give 40 characters.
                builder.append(Integer.toHexString((digestByte >> 4) & 0xf));
                builder.append(Integer.toHexString((digestByte >> 0) & 0xf));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Unsupported algorithm: fall through and return null.
        }
        return null;
    }

    /**
     * Get SHA-1 hex digest of the input bytes.
     *
     * @param data Input bytes.
     * @return Hex digest.
     */
    public static String sha1(byte[] data) {
        return digest("SHA-1", data);
    }

    /**
     * Verify whether app is installed.
     * @param context {@link Context}
     * @param appName Service name (weibo, weixin, facebook or twitter).
     * @return Return true if installed, else return false.
     */
    public static boolean isAppInstalled(Context context, String appName) {
        ApplicationInfo info = null;
        PackageManager packageManager = context.getPackageManager();
        String packageName = null;
        // Names other than the four listed map to no package and return false without a lookup. A
        // package that is not installed also returns false.
        if (TextUtils.equals("weibo", appName)) {
            packageName = "com.sina.weibo";
        } else if (TextUtils.equals("weixin", appName)) {
            packageName = "com.tencent.mm";
        } else if (TextUtils.equals("facebook", appName)) {
            packageName = "com.facebook.katana";
        } else if (TextUtils.equals("twitter", appName)) {
            packageName = "com.twitter.android";
        }

        if (!TextUtils.isEmpty(packageName)) {
            try {
                info = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.info("LeoMegaUtility", appName + " doesn't exist. The information of exception \uff1a" + e.getMessage());
            }
        }
        return info != null;
    }

    /**
     * Verify whether network is available.
     * @param ctx {@link Context}
     * @return Return true if network is available, else return false.
     */
    public static boolean isNetworkAvailable(Context ctx){
        NetworkInfo networkInfo;
        // A null context or a missing ConnectivityManager counts as no network.
        if (ctx == null) {
            networkInfo = null;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager)ctx.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                networkInfo = null;
            } else {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
        }
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * Get value from url.
     * @param url Url String.
     * @param name Parameter name.
     * @return The parameter value.
     */
    public static String getUrlParam(String url, String name) {
        // Returns the first matching query parameter, decoded as UTF-8. Returns null when the url
        // or name is empty, the url is not a valid URI, or the name is absent. Parameters in the
        // fragment are not read.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(name)) {
            try {
                URI uri = new URI(url);
                List<NameValuePair> paramList = URLEncodedUtils.parse(uri, "UTF-8");
                if (paramList != null && paramList.size() > 0) {
                    for (NameValuePair param : paramList) {
                        if (TextUtils.equals(param.getName(), name)) {
                            return param.getValue();
                        }
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
