/*
 * Stores byte arrays as files named by the key in hex; for example, key 255 becomes "ff.blob".
 * Reads fill a caller-owned CacheEntry and touch the file's modified time, which serves as the
 * recency mark. Writes go to a ".tmp" file that is then renamed into place, after which old
 * entries are trimmed by age. Both methods synchronize on the instance, and the constructor is
 * package-private, so instances come from within the package.
 */
package com.leo.privacyshare.utils.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A blob cache in one folder: one file per 64-bit key. Writing beyond the entry or byte limit
 * drops the least recently used entries.
 */
public final class DiskCache {

    /** A lookup: key in; data (reused when large enough) and length out. */
    public static final class CacheEntry {
        public long key;
        public byte[] data;
        public int length;
    }

    private final File dir;
    private final int maxEntries;
    private final long maxBytes;

    DiskCache(File dir, int maxEntries, long maxBytes) {
        this.dir = dir;
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
    }

    private File fileOf(long key) {
        return new File(dir, Long.toHexString(key) + ".blob");
    }

    public synchronized boolean read(CacheEntry entry) throws IOException {
        File file = fileOf(entry.key);
        if (!file.isFile()) {
            return false;
        }
        int length = (int) file.length();
        // The caller's buffer is reused when big enough, so data may be longer than length and
        // only the first length bytes are valid.
        if (entry.data == null || entry.data.length < length) {
            entry.data = new byte[length];
        }
        FileInputStream in = new FileInputStream(file);
        try {
            int pos = 0, n;
            // The loop is needed because read may return fewer bytes than asked; a file that ends
            // early leaves pos short and the lookup fails.
            while (pos < length && (n = in.read(entry.data, pos, length - pos)) != -1) {
                pos += n;
            }
            if (pos != length) {
                return false;
            }
        } finally {
            in.close();
        }
        entry.length = length;
        // Bumping the modified time marks this entry as most recently used for trim.
        file.setLastModified(System.currentTimeMillis());
        return true;
    }

    public synchronized void write(long key, byte[] data) throws IOException {
        File tmp = new File(dir, Long.toHexString(key) + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(fileOf(key))) {
            tmp.delete();
            throw new IOException("cannot store " + key);
        }
        trim();
    }

    /** Deletes the least recently used entries until both limits hold. */
    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        // Sorting by oldest modified time first makes deletion start with the least recently used
        // entries.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        int count = files.length;
        for (File f : files) {
            // For example, with a limit of 100 entries, 102 files present and bytes within the
            // limit, the two oldest files are deleted.
            if (count <= maxEntries && total <= maxBytes) {
                break;
            }
            total -= f.length();
            if (f.delete()) {
                count--;
            }
        }
    }
}
