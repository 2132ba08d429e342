package com.leo.privacyshare.utils;

import com.leo.privacyshare.crypto.DecryptingInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Loads GIF files, plain or encrypted, as drawables.
 */
public final class GifUtils {

    private GifUtils() {
    }

    /** The decoded GIF, or null when the file is missing or not a GIF. */
    public static GifDrawable loadGifDrawable(File file) {
        InputStream in = null;
        try {
            in = new DecryptingInputStream(file.getAbsolutePath());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, n);
            }
            return new GifDrawable(out.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            MediaFileUtils.closeQuietly(in);
        }
    }
}
