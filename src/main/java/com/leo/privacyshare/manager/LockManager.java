/*
 * Keeps the app's lock state. It tracks foreground and background changes through App's state
 * listener, reads the lock type, password and question from SettingsStore, and decides whether to
 * open the lock screen or the lock setting screen. An update screen recorded by markPendingUpdate
 * is started on the next foreground entry. Leaving the foreground clears that record, so only an
 * update marked while the app is in the background gets launched. skipNextLockScreen lets one
 * showLockIfNeeded call pass without the lock screen.
 */
package com.leo.privacyshare.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.leo.privacyshare.App;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.sdk.update.UpdateActivity;
import com.leo.privacyshare.sdk.update.UpdateUiHelper;
import com.leo.privacyshare.ui.activity.LockScreenActivity;
import com.leo.privacyshare.ui.activity.LockSettingActivity;
import com.leo.privacyshare.utils.AppLog;

/**
 * @desc 密码锁管理类, 提供获取锁状态的接口
 */
public final class LockManager extends BaseManager implements App.AppStateListener {
    /**
     * A one-shot flag that is consumed by the next showLockIfNeeded call that would otherwise show
     * the lock screen.
     */
    private boolean skipNextLock = false;
    private boolean foreground = false;
    /**
     * Set on every foreground entry, or directly through setActive(). While it is false,
     * showLockIfNeeded starts nothing.
     */
    private boolean active;
    /**
     * -1 means nothing is pending, and only values above zero launch UpdateActivity.
     */
    private int pendingUpdateType = -1;
    private int pendingUpdateParam = -1;
    private SettingsStore settings;
    private Context appContext;

    /**
     * Registers itself with App, so foreground and background changes drive its fields from
     * construction onward.
     */
    protected LockManager() {
        settings = SettingsStore.getInstance(App.getInstance());
        App.getInstance().setStateListener(this);
        appContext = App.getInstance().getApplicationContext();
    }

    public final boolean isInForeground() {
        return foreground;
    }

    public final int getLockType() {
        return settings.getLockType();
    }

    public final void setPassword(String password) {
        settings.setPassword(password);
    }

    /**
     * The question is kept in the settings' gesture field, and getQuestion() reads it back from
     * there.
     */
    public final void setQuestion(String question) {
        settings.setGesture(question);
    }

    public final String getQuestion() {
        return settings.getGesture();
    }

    public final String getPassword() {
        return settings.getPassword();
    }

    public final void skipNextLockScreen() {
        skipNextLock = true;
    }

    @Override
    public final void onEnterForeground() {
        AppLog.debug("LockManager", "applicationDidEnterForeground");
        foreground = true;
        active = true;
        if (pendingUpdateType > 0) {
            AppLog.debug("LockManager", "handleUpdateUI go go go ..... mType = " + pendingUpdateType + "; mParam = " + pendingUpdateParam);
            Intent intent = new Intent();
            intent.setClass(appContext, UpdateActivity.class);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("_layout_type_", pendingUpdateType);
            intent.putExtra("_layout_param_", pendingUpdateParam);
            // For pending type 8, the download-failed notification is cancelled before the update
            // screen opens.
            if (pendingUpdateType == 8) {
                UpdateUiHelper.getInstance(appContext).cancelDownloadFailedNotification();
            }
            appContext.startActivity(intent);
            // Resetting the type makes the launch happen once per mark. The param is left as it
            // is, but it is only read together with a positive type.
            pendingUpdateType = -1;
        }
    }

    @Override
    public final void onEnterBackground() {
        AppLog.debug("LockManager", "applicationDidEnterBackground");
        foreground = false;
        // Clearing the pending type here drops any update that was marked while the app was in the
        // foreground.
        pendingUpdateType = -1;
    }

    /**
     * @return whether the lock screen or the lock setting screen was started
     */
    public final boolean showLockIfNeeded(Activity activity, int requestCode) {
        // A lock type of -1 sends the user to the setting screen, and the skip flag is left
        // untouched. Otherwise the flag, if set, is consumed and nothing starts; if it is not set,
        // the lock screen starts. Both screens report back to the activity under requestCode.
        boolean shown = false;
        if (active) {
            if (settings.getLockType() == -1) {
                Intent intent = new Intent(appContext, LockSettingActivity.class);
                activity.startActivityForResult(intent, requestCode);
                shown = true;
            } else {
                if (skipNextLock) {
                    skipNextLock = false;
                } else {
                    Intent intent = new Intent(appContext,
                            LockScreenActivity.class);
                    activity.startActivityForResult(intent, requestCode);
                    shown = true;
                }
            }
        }
        return shown;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean state) {
        active = state;
    }

    public final void markPendingUpdate(int mType, int mParam) {
        pendingUpdateType = mType;
        pendingUpdateParam = mParam;
        AppLog.debug("LockManager", "markUpdate mType = " + pendingUpdateType + "; mParam = " + pendingUpdateParam);
    }
}
