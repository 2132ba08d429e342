/*
 * Hands out DiskCache instances keyed by name from a static map, creating the folder under the
 * external cache folder when there is one, else under the internal one. A "<name>.version" file
 * beside the folder holds the version as one byte. When that byte differs from the requested
 * version, every file in the folder is deleted before the cache opens.
 */
package com.leo.privacyshare.utils.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens named DiskCaches under the app's cache folder, one instance per name. A cache made with
 * another version is emptied first.
 */
public final class DiskCacheProvider {

    private static final Map<String, DiskCache> CACHES = new HashMap<>();

    private DiskCacheProvider() {
    }

    /** The cache, or null when its folder cannot be made. */
    public static synchronized DiskCache getCache(Context context, String name, int maxEntries, int maxBytes, int version) {
        // Later calls with the same name return the first instance, whatever limits or version
        // they pass.
        DiskCache cache = CACHES.get(name);
        if (cache != null) {
            return cache;
        }
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File dir = new File(base, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File versionFile = new File(dir.getParentFile(), name + ".version");
        if (readVersion(versionFile) != version) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            writeVersion(versionFile, version);
        }
        cache = new DiskCache(dir, maxEntries, maxBytes);
        CACHES.put(name, cache);
        return cache;
    }

    private static int readVersion(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                // This gives one byte from 0 to 255, or -1 when the file is empty; a missing or
                // unreadable file also gives -1, which differs from any version from 0 up, so such
                // a cache is emptied.
                return in.read();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    private static void writeVersion(File file, int version) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(version);
            } finally {
                out.close();
            }
        } catch (Exception ignored) {
        }
    }
}
