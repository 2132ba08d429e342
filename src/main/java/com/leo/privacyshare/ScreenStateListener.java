/*
 * A callback pair notified when the screen turns on and when it turns off.
 */
package com.leo.privacyshare;

public interface ScreenStateListener {

    public abstract void onScreenOn();

    public abstract void onScreenOff();
}
