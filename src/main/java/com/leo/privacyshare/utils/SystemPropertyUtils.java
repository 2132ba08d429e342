package com.leo.privacyshare.utils;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties values.
 */
public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    /** The property's value, or "" when it is unset or cannot be read. */
    public static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
