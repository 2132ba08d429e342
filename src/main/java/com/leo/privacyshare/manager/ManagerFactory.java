/*
 * Creates one manager per type key on first request and caches it in a static map, so later calls
 * with the same key return the same instance. The recognised keys are "mgr_lock",
 * "mgr_local_privacy", "mgr_network", "mgr_upload" and "mgr_thumb". A null or unknown key returns
 * null and caches nothing. get() is synchronized on the class, so two threads can't create the
 * same manager twice.
 */
package com.leo.privacyshare.manager;

import android.text.TextUtils;

import com.leo.privacyshare.App;

import java.util.HashMap;

/**
 * @summary 管理类
 */
public final class ManagerFactory {

    private static HashMap<String, BaseManager> managers = new HashMap<>();

    public static synchronized BaseManager get(String type) {

        BaseManager manager = managers.get(type);
        App app = App.getInstance();

        if (manager != null) {
            return manager;
        }
        if ("mgr_lock".equals(type)) {
            manager = new LockManager();
        } else if ("mgr_local_privacy".equals(type)) {
            manager = new HiddenAssetManager(app);
        } else if ("mgr_network".equals(type)) {
            manager = new LoginImageCache(app);
        } else if ("mgr_upload".equals(type)) {
            manager = new DatabaseCache(app);
        } else if ("mgr_thumb".equals(type)) {
            manager = new ImageCache(app);
        }

        // Only successfully created managers under a non-empty key are cached, so an unknown key
        // is looked up again on every call.
        if (manager != null && !TextUtils.isEmpty(type) && manager != null) {
            synchronized (managers) {
                managers.put(type, manager);
            }
        }

        return manager;
    }
}
