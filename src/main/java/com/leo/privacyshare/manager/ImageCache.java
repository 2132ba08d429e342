/*
 * Caches thumbnail bytes on disk, keyed by a 64-bit CRC of the image URL's bytes rather than by
 * the URL itself. The constructor asks DiskCacheProvider for the thumb_cache store; if that yields
 * null, reads report a miss and writes are dropped. Reads and writes lock the DiskCache object, so
 * callers on different threads do not interleave.
 */
package com.leo.privacyshare.manager;

import android.content.Context;

import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.cache.DiskCache;
import com.leo.privacyshare.utils.cache.DiskCacheProvider;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 缩略图的本地磁盘缓存
 */
public class ImageCache extends BaseManager {
    private static final String tag = ImageCache.class.getSimpleName();
    private Context context;
    private DiskCache cache;

    /**
     * Lookup table for the byte-at-a-time CRC: entry i is i run through eight shift-right steps,
     * XORing in the constant p whenever the bit shifted out was 1.
     */
    private static long[] crcTable = new long[256];
    static {
        long p = -7661587058870466123L;
        long l, num;
        for(int i = 0; i < 256; ++i) {
            num = i;
            for(int k = 0; k < 8; ++k) {
                l = num & 1;
                num = l != 0 ? (num >> 1) ^ p : num >> 1;
            }
            crcTable[i] = num;
        }
    }
    /**
     * Starts from all bits set and, for each byte, indexes the table with the low byte of the
     * running value XOR the input byte, then shifts the value right by 8 and XORs in that entry.
     * There is no final XOR, so an empty array gives -1.
     */
    private static long crc64(byte[] bytes) {
        long num2 = -1L;
        int i = 0;
        for(int j = bytes.length; i < j; ++i) {
            num2 = (num2 >> 8) ^ crcTable[((int)num2 ^ bytes[i]) & 0xff];
        }
        return num2;
    }

    protected ImageCache(Context context) {
        this.context = context;
        this.cache = DiskCacheProvider.getCache(context, "thumb_cache", 10000, 300 * 1024 * 1024, 1);
        AppLog.debug(tag, "getCache done");
    }

    public final boolean getImageData(String url, ImageData imageData) {
        if (cache == null) {
            AppLog.debug(tag, "mCache is null, ignore getImageData");
            return false;
        } else {
            // url.getBytes uses the platform default charset, so the key is computed from that
            // encoding of the URL.
            long crc64 = crc64(url.getBytes());
            try {
                DiskCache.CacheEntry cacheEntry = new DiskCache.CacheEntry();
                cacheEntry.key = crc64;
                cacheEntry.data = imageData.data;
                synchronized (cache) {
                    if (cache.read(cacheEntry)) {
                        // The hit is copied into a fresh array of exactly length bytes, so
                        // imageData.data carries no spare bytes of the read buffer.
                        imageData.data = new byte[cacheEntry.length];
                        System.arraycopy(cacheEntry.data, 0, imageData.data, 0, cacheEntry.length);
                        imageData.length = cacheEntry.length;
                        AppLog.debug(tag, "getImageData[" + imageData.length + "] key: " + crc64 + " path: " + url);
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (IOException e) {
                // An I/O error is reported to the caller as a miss.
                return false;
            }
        }
    }

    public final void putImageData(String url, byte[] data) {
        if (cache == null) {
            AppLog.debug(tag, "mCache is null, ignore putImageData");
            return;
        }

        long crc64 = crc64(url.getBytes());
        // The bytes are copied into a new buffer, so the array handed to the cache is not the
        // caller's.
        ByteBuffer wrap = ByteBuffer.allocate(data.length);
        wrap.put(data);
        AppLog.debug(tag, "putImageData[" + data.length + "] key: " + crc64 + " path: " + url);
        synchronized (cache) {
            try {
                // Write failures are ignored; the image is simply left uncached.
                cache.write(crc64, wrap.array());
            } catch (IOException ex) {}
        }

    }

    /**
     * Out-parameter of getImageData: on a hit, data holds exactly length bytes.
     */
    public final static class ImageData {
        public int length;
        public byte[] data;
    }

}
