package com.leo.privacyshare.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.leo.imageloader.ImageOptions;
import com.leo.privacyshare.R;
import com.leo.privacyshare.ui.activity.HomeActivity;

/**
 * Facts about the app and its process, and small app-wide actions.
 */
public final class AppCommonUtils {

    private AppCommonUtils() {
    }

    /** The name of the process this code runs in, or "" when it is not listed. */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return "";
    }

    /** True for a debuggable build, which also uses the test chat nodes and certificate. */
    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int getVersionCode(Context context) {
        return getPackageVersionCode(context, context.getPackageName());
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The installed package's version code, or -1 when it is not installed. */
    public static int getPackageVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return getPackageVersionCode(context, packageName) != -1;
    }

    /** The statistics key from the manifest meta-data "BaiduMobAd_STAT_ID"; "" when absent. */
    public static String getMtjKey(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String key = meta == null ? null : meta.getString("BaiduMobAd_STAT_ID");
            return key == null ? "" : key;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** Puts a launcher shortcut to the home screen on the desktop. */
    public static void createShortcut(Activity activity) {
        Intent launch = new Intent(activity.getApplicationContext(), HomeActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(activity, activity.getApplicationInfo().icon));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        activity.sendBroadcast(shortcut);
    }

    /** Opens the system share sheet for a text; the result comes back with requestCode. */
    public static void shareText(Activity activity, String text, int requestCode) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivityForResult(Intent.createChooser(send, null), requestCode);
    }

    /** When Play services are not usable, opens their store page to install or update them. */
    public static void checkGooglePlayServices(Activity activity, int requestCode) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
            if (store.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(store, requestCode);
            }
        }
    }

    /** Options for user avatars in lists: one placeholder, cached, RGB_565. */
    public static ImageOptions createImageOptions() {
        return new ImageOptions.Builder().showImageOnLoading(R.drawable.img_default_list)
                .showImageForEmptyUri(R.drawable.img_default_list).showImageOnFail(R.drawable.img_default_list)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }
}
