package com.leo.privacyshare.utils;

import com.leo.privacyshare.crypto.DecryptingInputStream;

import java.io.InputStream;
import java.util.Locale;

/**
 * File kind checks: video by name, GIF by content.
 */
public final class FileTypeUtils {

    private static final String[] VIDEO_SUFFIXES = {".mp4", ".avi", ".mpe", ".rm", ".wmv", ".vob", ".mov",
            ".mpg", ".mpeg", ".flv", ".f4v", ".3gp", ".asf", ".m4v", ".rmvb", ".mkv", ".ts", ".leotmv", ".xtmv"};

    private FileTypeUtils() {
    }

    /** True for video file names, hidden videos included. */
    public static boolean isVideo(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.US);
        for (String suffix : VIDEO_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /** True when the file, plain or encrypted, starts with a GIF signature. */
    public static boolean isGif(String path) {
        try {
            return isGifStream(new DecryptingInputStream(path));
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads the signature from the stream and closes it. */
    public static boolean isGifStream(InputStream in) {
        try {
            byte[] head = new byte[6];
            int pos = 0, n;
            while (pos < head.length && (n = in.read(head, pos, head.length - pos)) != -1) {
                pos += n;
            }
            return pos == 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8'
                    && (head[4] == '7' || head[4] == '9') && head[5] == 'a';
        } catch (Exception e) {
            return false;
        } finally {
            MediaFileUtils.closeQuietly(in);
        }
    }
}
