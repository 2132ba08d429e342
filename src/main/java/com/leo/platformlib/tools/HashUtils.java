/*
 * Picks a file suffix by comparing the file's first bytes with known image and video signatures.
 */
package com.leo.platformlib.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HashUtils {

    /**
     * File suffix from the file's leading bytes: jpg, png, gif, webp, mp4, else "tmp".
     */
    public static String getSuffix(String path) {
        byte[] head = new byte[12];
        int n;
        try (InputStream in = new FileInputStream(path)) {
            // A single read of up to 12 bytes: an empty file gives -1, and an unreadable one gives
            // "tmp". Each test below checks n first, so it compares only bytes that were actually
            // read.
            n = in.read(head);
        } catch (IOException e) {
            return "tmp";
        }
        if (n >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) return "jpg";
        if (n >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') return "png";
        if (n >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F') return "gif";
        if (n >= 12 && head[0] == 'R' && head[1] == 'I' && head[8] == 'W' && head[9] == 'E') return "webp";
        if (n >= 8 && head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') return "mp4";
        return "tmp";
    }
}
