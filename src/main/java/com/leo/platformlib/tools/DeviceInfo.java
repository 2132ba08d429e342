/*
 * Gathers device, network and app facts from Android system services, build constants and the JVM.
 * Each method stands alone, with no shared state. Several lookups fall back to an empty string, 0
 * or {0, 0} when nothing is found, so a request can be built from whatever is available.
 */
package com.leo.platformlib.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and app facts for the bid request (OpenRTB names and codes).
 */
public final class DeviceInfo {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // getApplicationLabel returns a CharSequence, which String.valueOf turns into plain text.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getUserAgent() {
        // http.agent is the runtime's default user agent. When it is unset, the result is empty.
        return System.getProperty("http.agent", "");
    }

    /**
     * First non-loopback IPv4 address, empty when offline.
     */
    public static String getIpAddress() {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, and
            // the first match wins. On a device with both wifi and cellular, that order decides
            // which address is chosen.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte raw address is IPv4. IPv6 addresses have 16 bytes and are skipped.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null interface enumeration, is logged and falls through to
            // the empty result.
            Debug.e("DeviceInfo", "ip address: " + e);
        }
        return "";
    }

    /**
     * Last known {latitude, longitude}; {0, 0} without a fix or permission.
     */
    @SuppressLint("MissingPermission")
    public static double[] getLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are asked, and the first one holding a cached fix is used. No
            // new fix is requested, so a device that has never located itself gives {0, 0}.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return new double[]{location.getLatitude(), location.getLongitude()};
                }
            }
        } catch (SecurityException e) {
            Debug.e("DeviceInfo", "location: " + e);
        }
        return new double[]{0, 0};
    }

    public static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getSimCountryIso() : null;
        // A SIM country such as "us" becomes "US". Without a SIM country, the default locale's
        // country is used, which may itself be empty.
        return TextUtils.isEmpty(country) ? Locale.getDefault().getCountry() : country.toUpperCase(Locale.ENGLISH);
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, and a null is returned as an empty string.
        return id != null ? id : "";
    }

    /**
     * Hashed device id (OpenRTB dpid).
     */
    public static String getPlatformDeviceId(Context context) {
        return StringHashUtils.hash(getDeviceId(context));
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
            // Without permission, a wifi service or connection info, the result is an empty
            // string.
            return info != null && info.getMacAddress() != null ? info.getMacAddress() : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when there is no telephony service or no operator name.
        return tm != null && tm.getNetworkOperatorName() != null ? tm.getNetworkOperatorName() : "";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOs() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * OpenRTB connection type: 0 unknown, 1 ethernet, 2 wifi, 3 cellular.
     */
    public static int getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network, or one not yet connected, counts as unknown (0).
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // For example, a connected wifi network gives 2. Other types, such as bluetooth or VPN,
        // fall to 0.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            case ConnectivityManager.TYPE_MOBILE:
                return 3;
            default:
                return 0;
        }
    }

    public static float getScreenDensity(Context context) {
        // Scale factor from dp to pixels, for example 3.0 on a 480 dpi screen.
        return context.getResources().getDisplayMetrics().density;
    }

    public static JSONObject getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        JSONObject size = new JSONObject();
        try {
            // Width and height are in pixels for the current rotation, so a 1080x1920 phone held
            // sideways reports x 1920 and y 1080.
            size.put("x", dm.widthPixels);
            size.put("y", dm.heightPixels);
        } catch (JSONException e) {
            Debug.e("DeviceInfo", "screen size: " + e);
        }
        return size;
    }

    public static int getOrientation(Context context) {
        // Configuration value: 1 for portrait, 2 for landscape.
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * The advertising id comes from Play services, which this build does not query; empty.
     */
    public static String getAdvertisingId(Context context) {
        return "";
    }
}
