package com.leo.privacyshare.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;

/**
 * Device-admin protection against uninstall: its state, the system request to turn it on or
 * off, and how often the tip asking for it is shown.
 */
public enum DeviceProtectUtil {
    Instance;

    /** Tip shown at most this many times, and at most once a day. */
    private static final int MAX_TIPS = 3;

    /** The app's device-admin receiver; it needs no callbacks of its own. */
    public static class AdminReceiver extends DeviceAdminReceiver {
    }

    private static ComponentName admin(Context context) {
        return new ComponentName(context.getApplicationContext(), AdminReceiver.class);
    }

    private static DevicePolicyManager policy(Context context) {
        return (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public boolean isAdminActive(Context context) {
        DevicePolicyManager dpm = policy(context);
        return dpm != null && dpm.isAdminActive(admin(context));
    }

    /** Opens the system screen that turns protection on; its result comes with requestCode. */
    public void requestDeviceAdmin(Activity activity, int requestCode) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin(activity));
        activity.startActivityForResult(intent, requestCode);
    }

    public void removeDeviceAdmin() {
        Context context = App.getInstance();
        DevicePolicyManager dpm = policy(context);
        if (dpm != null && dpm.isAdminActive(admin(context))) {
            dpm.removeActiveAdmin(admin(context));
        }
    }

    public boolean shouldShowProtectTip() {
        return PrefsUtils.getInt("show.protect.tip.count") < MAX_TIPS
                && !TimeUtils.isSameDay(System.currentTimeMillis(), PrefsUtils.getLong("last.show.protect.tip.time"));
    }

    /** Tells the user protection is now on. */
    public void showProtectDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_avoid_uninstall)
                .setMessage(R.string.device_protect_enabled)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
