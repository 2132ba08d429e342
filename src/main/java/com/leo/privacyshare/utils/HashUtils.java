/*
 * Computes lower-case hex digests with any algorithm MessageDigest knows, streaming a file in 64
 * KiB chunks or hashing a string's UTF-8 bytes; both share one hex encoder and return null on any
 * failure.
 */
package com.leo.privacyshare.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Hex digests of files and strings.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /** Lower-case hex digest of the file's bytes, or null when it cannot be read. */
    public static String getFileDigest(File file, String algorithm) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(file);
            byte[] buffer = new byte[64 * 1024];
            int n;
            // Only the n bytes actually read are hashed, so a short final read adds no leftover
            // buffer bytes.
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        } finally {
            MediaFileUtils.closeQuietly(in);
        }
    }

    /** Lower-case hex digest of the string's UTF-8 bytes. */
    public static String getStringDigest(String text, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // A null text is hashed as the four characters "null".
            return toHex(digest.digest(String.valueOf(text).getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 15 drops the sign extension of negative bytes: 0xFF gives 15 and 15, so
            // "ff".
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }
}
