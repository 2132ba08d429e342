/*
 * A process-wide singleton store for settings, backed by the default SharedPreferences. Some
 * values are cached in fields that start at a "not loaded" value (-1, -100f or null) and are
 * loaded on first read. Other values are read from prefs on every call. Writes go either through
 * apply() or through commitAsync, which runs commit() on the IO executor. The store also listens
 * to its own prefs, so changes to "password" and "relock_time" refresh the cached fields.
 */
package com.leo.privacyshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * 设置文件（Settings）保存读取类
 * <p>
 */
public final class SettingsStore implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;

    /**
     * -1 means no lock has been set. setPassword sets 0 (password) and setGesture sets 1
     * (gesture).
     */
    private int lockType = -1;

    private String gesture;


    private String password;

    /**
     * Stays -1 until getRelockTimeMillis loads it.
     */
    private int relockMillis = -1;
    /**
     * null means the value has not been read from prefs yet.
     */
    private Boolean hideLockLine = null;

    /**
     * -100f is a sentinel; getVolume reloads while the value is negative.
     */
    private float volume = -100f;
    /**
     * setVideoMute writes 1 or 0 here; the value is -1 until then.
     */
    private int videoMute = -1;

    /**
     * A negative value means not loaded; getSsConfigLastDone fills it from prefs.
     */
    private long ssConfigLastDone = -1;
    private long downloadTimestamp = -1;

    private String hideVideoLastDir = null;
    private String hideVideoSecondDir = null;

    // 写入文件异步执行
    private Executor executor = TaskExecutor.getIoExecutor();

    private HashMap<String, Object> extras = new HashMap<>();

    /**
     * 单例对象
     */
    private static SettingsStore instance;

    private SettingsStore(Context context) {
        // The static singleton keeps the application context rather than the caller's context.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // SharedPreferences holds change listeners weakly, so the registration stays alive only
        // because the static instance keeps this object reachable.
        prefs.registerOnSharedPreferenceChangeListener(this);
        lockType = prefs.getInt("lock_type", -1);
        // Only the credential for the current lock type is loaded. The other credential stays
        // null.
        if (lockType == 1) {
            gesture = prefs.getString("gesture", null);
        } else if (lockType == 0) {
            password = prefs.getString("password", null);
        }

    }

    /**
     * 获取单例
     *
     * @param context 上下文
     * @return SettingsStore
     */
    public static synchronized SettingsStore getInstance(Context context) {
        // The context is used only on the first call. Later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new SettingsStore(context);
        }

        return instance;
    }

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            // Falls back to the App context, so App.onCreate must already have run.
            instance = new SettingsStore(App.getInstance().getApplicationContext());
        }

        return instance;
    }

    public final boolean isHideLockLine() {
        if (hideLockLine == null) {
            hideLockLine = prefs.getBoolean("app_hide_lockline", false);
        }

        return hideLockLine;
    }

    /**
     * 获取重新锁定时间（毫秒）
     *
     * @return 重新锁定时间
     */
    private int getRelockTimeMillis() {
        // relock_time is stored as a string of seconds; for example, "30" becomes 30000 ms. An
        // unparseable value gives 0. Once the field is non-negative it is returned without reading
        // prefs again.
        if (relockMillis < 0) {
            String value = prefs.getString("relock_time", "0");
            try {
                relockMillis = Integer.parseInt(value) * 1000;
            } catch (Exception e) {
                relockMillis = 0;
            }
        }
        return relockMillis;
    }

    /**
     * 判断公共asset资源是否要移入私有
     *
     * @return 是否移入私有
     */
    public final boolean consumeMoveToPrivateFlag() {
        // The first call reads the default true and schedules a write of false. Because that write
        // commits on the executor, a call made before the commit runs can still read true.
        boolean ret = prefs.getBoolean("public_assets_move_to_privte", true);
        if (ret) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("public_assets_move_to_privte", false);
            commitAsync(editor);
        }
        return ret;
    }

    /**
     * 标记已经将公共的asset移入私有空间中
     */
    public final void markMovedToPrivate() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("public_assets_move_to_privte", false);
        commitAsync(editor);
    }

    /**
     * 获取密码
     *
     * @return 密码
     */
    public final String getPassword() {
        return password;
    }

    /**
     * 获取手势密码
     *
     * @return 手势密码
     */
    public final String getGesture() {
        return gesture;
    }

    /**
     * 设置密码
     *
     * @param password 密码
     */
    public final void setPassword(String password) {
        // null is stored as an empty string, and any other value is trimmed: " 1234 " becomes
        // "1234".
        this.password = "";
        if (password != null) {
            this.password = password.trim();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("password", this.password);
        // The lock type goes into the same edit as the password, so both commit together. The
        // cached fields change at once, while the disk write happens later on the executor.
        editor.putInt("lock_type", 0);
        commitAsync(editor);
        lockType = 0;
    }


    //获取隐藏图像预览个数，默认为10
    public final int getMaxPreviewNum() {
        // Defaults to 10 when the key has never been set.
        return prefs.getInt("max_preview_num_v1", 10);
    }

    public final void setMaxPreviewNum(final int maxPreviewNum) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("max_preview_num_v1", maxPreviewNum);
        commitAsync(editor);
    }

    public final void setAccountContact(boolean value) {
        // These account setters use apply(), which updates the in-memory prefs at once and writes
        // to disk in the background. commitAsync instead defers the whole commit.
        prefs.edit().putBoolean("account_contact", value).apply();
    }

    public final void setAccountCountry(String value) {
        prefs.edit().putString("account_country", value).apply();
    }

    public final String getAccountCountry() {
        return prefs.getString("account_country", "");
    }

    public final void setLikeCount(int value) {
        prefs.edit().putInt("like_count", value).apply();
    }

    public final int getLikeCount() {
        return prefs.getInt("like_count", 0);
    }

    public final void setInviteCount(int value) {
        prefs.edit().putInt("invite_count", value).apply();
    }

    public final int getInviteCount() {
        return prefs.getInt("invite_count", 0);
    }

    public final void setIgnoreInvite(boolean value) {
        prefs.edit().putBoolean("ignore_invite", value).apply();
    }

    public final Boolean getIgnoreInvite() {
        return prefs.getBoolean("ignore_invite", false);
    }

    public final boolean isAccountContact() {
        return prefs.getBoolean("account_contact", false);
    }

    public final void setAccountAvatar(String value) {
        prefs.edit().putString("account_avatar", value).apply();
    }

    public final String getAccountAvatar() {
        return prefs.getString("account_avatar", "");
    }

    public final void setAccountJwt(String value) {
        prefs.edit().putString("account_jwt", value).apply();
    }

    public final String getAccountJwt() {
        return prefs.getString("account_jwt", "");
    }

    public final String getHideVideoLastDir() {
        // The value is cached after the first read. The change listener does not handle this key,
        // so later changes to the key are not seen through this getter.
        if (hideVideoLastDir == null) {
            hideVideoLastDir = prefs.getString("hide_video_last_dir", "");
        }
        return hideVideoLastDir;
    }

    public final String getHideVideoSecondDir() {
        if (hideVideoSecondDir == null) {
            hideVideoSecondDir = prefs.getString("hide_video_second_dir", "");
        }
        return hideVideoSecondDir;
    }

    /**
     * 设置手势
     *
     * @param gesture 手势
     */
    public final void setGesture(String gesture) {
        this.gesture = gesture;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gesture", gesture);
        // Works like setPassword but sets lock_type to 1. The stored password is left untouched.
        editor.putInt("lock_type", 1);
        commitAsync(editor);
        lockType = 1;
    }

    /**
     * 获取锁类型（密码 or 手势）
     *
     * @return 锁类型
     */
    public final int getLockType() {
        return lockType;
    }

    /**
     * SettingsStore类内部监听sharedPrefrence的改变
     * @param sharedPrefs sharedPrefs
     * @param changedKey changedKey
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String changedKey) {
        // This listener also fires for this store's own writes. So once a committed password write
        // lands, the password field is set again from prefs, and it falls back to "1234" when the
        // key is absent. Changes to "application_list" are ignored.
        if (!"application_list".equals(changedKey)) {
            if ("password".equals(changedKey)) {
                password = prefs.getString("password", "1234");
            } else if ("relock_time".equals(changedKey)) {
                getRelockTimeMillis();
            }
        }
    }

    private void commitAsync(final SharedPreferences.Editor editor) {
        // A null editor is skipped. Otherwise commit() runs on the IO executor, so the caller
        // never blocks on disk.
        if (editor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    editor.commit();
                }
            });
        }
    }
    //设置用户UID
    public final void setAccountUid(String uid) {
        prefs.edit().putString("account_uid", uid).apply();
    }

    //获取用户UID
    public final String getAccountUid() {
        return prefs.getString("account_uid", "");
    }

    //设置用户SID
    public final void setAccountSid(String sid) {
        prefs.edit().putString("account_sid", sid).apply();
    }

    //获取用户SID
    public final String getAccountSid() {
        return prefs.getString("account_sid", "");
    }

    //设置用户Email
    public final void setAccountEmail(String email) {
        prefs.edit().putString("account_email", email).apply();
    }

    //获取用户Email
    public final String getAccountEmail() {
        return prefs.getString("account_email", "");
    }

    //设置用户昵称
    public final void setAccountNickname(String nickname) {
        prefs.edit().putString("account_nickname", nickname).apply();
    }

    //获取用户昵称
    public final String getAccountNickname() {
        return prefs.getString("account_nickname", "");
    }

    //设置用户性别
    public final void setAccountGender(int gender) {
        prefs.edit().putInt("account_gender", gender).apply();
    }

    //设置用户生日
    public final void setAccountBirthday(String birthday) {
        prefs.edit().putString("account_birthday", birthday).apply();
    }

    //获取用户性别
    public final int getAccountGender() {
        // Defaults to 1 when no gender has been stored.
        return prefs.getInt("account_gender", 1);
    }

    //获取用户生日
    public final String getAccountBirthday() {
        return prefs.getString("account_birthday", "");
    }

    //获取小视频音量大小
    public final float getVolume() {
        if (volume < 0) {
            // Defaults to 1 when unset, and the value is cached from then on.
            volume = prefs.getFloat("video_volume", 1);
        }
        return volume;
    }

    public final void setVolume(float value) {
        volume = value;
        commitAsync(prefs.edit().putFloat("video_volume", value));
    }

    //记录Sharesecret登录用户的Email
    public final void setLoginUserEmail(final String value) {
        commitAsync(prefs.edit().putString("login_user_email", value));
    }

    public final String getLoginUserEmail() {
        return prefs.getString("login_user_email", "");
    }

    public final void setVideoMute(boolean mute) {
        // Stored as an int, 1 or 0, rather than as a boolean.
        videoMute = mute ? 1 : 0;
        commitAsync(prefs.edit().putInt("video_mute", videoMute));
    }


    //获取Sharesecret配置上一次更新的时间
    public final long getSsConfigLastDone() {
        if(ssConfigLastDone < 0) {
            ssConfigLastDone = prefs.getLong("ss_config_last_done", 0);
        }
        return ssConfigLastDone;
    }

    public final void setSsConfigLastDone(long millis) {
        ssConfigLastDone = millis;
        commitAsync(prefs.edit().putLong("ss_config_last_done", millis));
    }

    //记录app版本号
    public final void setVersionCode(int startVersionCode) {
        commitAsync(prefs.edit().putInt("version_code", startVersionCode));
    }

    public final int getVersionCode() {
        return prefs.getInt("version_code", 0);
    }

    //邀请成功时的版本号
    public final void setInviteVersionCode(int startVersionCode) {
        commitAsync(prefs.edit().putInt("invite_version_code", startVersionCode));
    }

    public final int getInviteVersionCode() {
        return prefs.getInt("invite_version_code", 0);
    }

    //启动成功时的版本号
    public final void setStartVersionCode(int startVersionCode) {
        commitAsync(prefs.edit().putInt("start_version_code", startVersionCode));
    }

    public final int getStartVersionCode() {
        return prefs.getInt("start_version_code", 0);
    }

    /**
     * 保存用户是通过什么方式登录app
     * @param loginType 登录方式
     */
    public final void setLoginType(int loginType) {
        commitAsync(prefs.edit().putInt("login_type", loginType));
    }
    public final int getLoginType() {
        return prefs.getInt("login_type", 0);
    }

    /**
     * 保存用户当前头像信息
     */
    public final void setLoginImage(String md5) {
        commitAsync(prefs.edit().putString("login_image", md5));
    }
    public final String getLoginImage() {
        return prefs.getString("login_image", "");
    }


    /**
     * 标记已初始化
     */
    public final void markInitialized(boolean init) {
        commitAsync(prefs.edit().putBoolean("has_init", true));
    }

    public final boolean isInitialized() {
        boolean value = prefs.getBoolean("has_init", false);
        return value;
    }

    /**
     * 存放下载文件id
     */
    public final void setDownId(long id) {
         commitAsync(prefs.edit().putLong("down_id", id));
    }

    public final long getDownId() {
        // Returns -1 when no download id has been stored.
        return prefs.getLong("down_id", -1);
    }

    public final void setCurrentTime(String imsi) {
        commitAsync(prefs.edit().putString("current_time", imsi));
    }

    public final String getCurrentTime() {
        String value = prefs.getString("current_time", "");
        return value;
    }

    public final void setExitByBack(boolean clicked) {
        commitAsync(prefs.edit().putBoolean("exit_by_back", clicked));
    }

    public final boolean isExitByBack() {
        return prefs.getBoolean("exit_by_back", false);
    }

    public final void setAdConfig(String config) {
        commitAsync(prefs.edit().putString("ad_config", config));
    }

    public final void addNotificationId(String id) {
        // Ids are kept as one comma-separated string. Adding "7" to an empty value gives "7", and
        // then adding "9" gives "7,9".
        String ids = prefs.getString("notification_ids", "");
        if (!TextUtils.isEmpty(ids)) {
            ids += "," + id;
        } else {
            ids = id;
        }
        prefs.edit().putString("notification_ids", ids).apply();
    }

    /**
     * Returns null when nothing is stored. Each entry goes through Integer.parseInt, so only
     * numeric ids can be read back: "7,9" gives {7, 9}.
     */
    public final int[] getNotificationIds() {
        String ids = prefs.getString("notification_ids", "");
        int[] result = null;
        if (!TextUtils.isEmpty(ids)) {
            String[] arr = ids.split(",");
            result = new int[arr.length];
            for (int i = 0; i < arr.length; i++) {
                result[i] = Integer.parseInt(arr[i]);
            }
        }
        return result;
    }
}
