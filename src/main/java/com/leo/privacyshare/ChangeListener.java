/*
 * A single-method callback; callers invoke onChange to notify the implementer.
 */
package com.leo.privacyshare;

/**
 * 变化监听
 * <p>
 */
public interface ChangeListener {

    public abstract void onChange();
}
