package com.leo.platformlib.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * The R class registered for each package, for looking resources up by name.
 */
public final class PackageResources {

    private static final Map<String, Class<?>> R_CLASSES = new HashMap<>();

    public static synchronized void register(String packageName, Class<?> rClass) {
        R_CLASSES.put(packageName, rClass);
    }
}
