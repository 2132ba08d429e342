package com.leo.privacyshare;

import android.provider.Settings;

/** The app as a device runs it: Robolectric's device has no ANDROID_ID until one is given. */
public class DeviceApp extends App {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device-1");
        super.onCreate();
    }
}
