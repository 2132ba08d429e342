/*
 * Reads a video's length with MediaMetadataRetriever and builds its mini thumbnail with
 * ThumbnailUtils, both from the file path.
 */
package com.leo.privacyshare.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Video length and thumbnail read from the file itself.
 */
public final class VideoUtils {

    private VideoUtils() {
    }

    /** Length in milliseconds, or 0 when the file cannot be read. */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration tag is milliseconds as text; a missing tag or an unreadable file gives
            // 0.
            return value == null ? 0 : Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        } finally {
            // The retriever is released whether or not reading worked, and a failure while
            // releasing is ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static Bitmap createVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
