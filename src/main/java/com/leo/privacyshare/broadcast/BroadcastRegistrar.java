/*
 * Registers four runtime broadcast receivers on the application object, for connectivity, package,
 * storage media and screen events, each with its own IntentFilter. Every registered instance is
 * kept in a static list so that unregister() can detach exactly those receivers and then empty the
 * list. register() and unregister() are meant to be called as a pair. Calling register() twice
 * without unregister() in between attaches a second set of receivers, and all of them end up in
 * the list. Each receiver forwards its intent onto the RxBus.
 */
package com.leo.privacyshare.broadcast;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.leo.privacyshare.App;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 广播工具类
 */
public final class BroadcastRegistrar {

    /**
     * Tracks every receiver register() attached so unregister() can detach exactly those; the
     * capacity matches the four receivers.
     */
    private static List<BroadcastReceiver> receivers = new ArrayList<>(4);

    /**
     * @summary 注册监听网络, 程序安装、卸载及存储状态的广播
     */
    public static void register() {
        App app = App.getInstance();
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkBroadcastReceiver networkReceiver = new NetworkBroadcastReceiver();
        app.registerReceiver(networkReceiver, networkFilter);
        receivers.add(networkReceiver);

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI as data, so the filter only matches them once
        // this scheme is added.
        packageFilter.addDataScheme("package");
        PackageBroadcastReceiver packageReceiver = new PackageBroadcastReceiver();
        app.registerReceiver(packageReceiver, packageFilter);
        receivers.add(packageReceiver);

        IntentFilter storageFilter = new IntentFilter();
        storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        storageFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        storageFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media mount and scanner intents carry a file: URI for the volume, so this scheme is
        // required for the filter to match.
        storageFilter.addDataScheme("file");
        StorageBroadcastReceiver storageReceiver = new StorageBroadcastReceiver();
        app.registerReceiver(storageReceiver, storageFilter);
        receivers.add(storageReceiver);

        // Screen events reach only a receiver registered at run time.
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ScreenBroadcastReceiver screenReceiver = new ScreenBroadcastReceiver();
        app.registerReceiver(screenReceiver, screenFilter);
        receivers.add(screenReceiver);
    }

    /**
     * @summary 移除已注册的全部广播
     */
    public static void unregister() {
        App app = App.getInstance();
        // Receivers are removed in the same order they were added by register().
        for (BroadcastReceiver receiver : receivers) {
            app.unregisterReceiver(receiver);
        }
        // Clearing the list keeps a later unregister() from unregistering the same receivers
        // again, which Android rejects with an IllegalArgumentException.
        receivers.clear();
    }


}
