/*
 * Provides decrypted bytes through an ImageCryptor in one of two modes. Built from a path, it
 * opens the file in the cryptor, and every read goes to the cryptor. Built from a stream, it reads
 * up to the first 1024 bytes into a buffer, decrypts them in place with decryptBufferV1, serves
 * them from that buffer, then passes later reads straight to the source. close releases whatever
 * the chosen mode opened.
 */
package com.leo.privacyshare.crypto;

import android.text.TextUtils;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.privacyshare.utils.MediaFileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 解密输入流
 */
public final class DecryptingInputStream extends InputStream {
    private String path;
    private ImageCryptor cryptor;
    /**
     * Decrypted header in stream mode, allocated on the first read.
     */
    private byte[] buffer;
    /**
     * Bytes actually read into buffer; below 1024 only when the source ended early.
     */
    private int headerLength;
    /**
     * How many header bytes have been returned so far.
     */
    private int position;
    private InputStream src;

    public DecryptingInputStream(String path) throws FileNotFoundException {
        this(path, new ImageCryptor());
    }

    private DecryptingInputStream(String path, ImageCryptor cryptor) throws
            FileNotFoundException {
        // An empty or null path raises RuntimeException, and a missing file raises
        // FileNotFoundException, both before the cryptor is opened.
        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("path must not be null.");
        }
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        this.path = path;
        cryptor.open(path);
        this.cryptor = cryptor;
    }

    public DecryptingInputStream(InputStream in) {
        this.cryptor = new ImageCryptor();
        this.position = 0;
        this.src = in;
    }


    public final int read() throws IOException {
        final byte[] b = new byte[1];
        // Masking with 255 maps the byte to 0..255, so a 0xFF byte is not mistaken for the -1 end
        // marker.
        return read(b, 0, 1) != -1 ? b[0] & 255 : -1;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (src != null) {
            MediaFileUtils.closeQuietly((Closeable) src);
        }
        if (path != null) {
            cryptor.close(path);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int readLength;
        if (src == null) {
            // Zeroes the target range first, so any bytes the read does not write come back as 0.
            Arrays.fill(b, off, off + len, (byte) 0);
            readLength = cryptor.read(b, off, len);
        } else {
            Arrays.fill(b, off, off + len, (byte) 0);
            // only the first 1024 bytes of the wrapped stream are encrypted
            if (position < 1024) {
                if (buffer == null) {
                    buffer = new byte[1024];
                    Arrays.fill(buffer, (byte) 0);
                    int pos = 0;
                    int count;
                    // Loops because a single read may return fewer bytes than asked; it stops at
                    // 1024 bytes or at end of stream.
                    while ((count = src.read(buffer, pos, 1024 - pos)) != -1) {
                        pos += count;
                        if (pos == 1024) {
                            break;
                        }
                    }
                    headerLength = pos;
                    cryptor.decryptBufferV1(buffer, 1024);
                }
                readLength = headerLength - position;
                if (readLength > len) {
                    readLength = len;
                }
                // With a 600-byte source, the first read with len 1024 returns 600. The next finds
                // nothing left and returns -1, so the pass-through branch is never reached.
                if (readLength == 0 && len > 0) {
                    return -1;
                }
                System.arraycopy(buffer, position, b, off, readLength);
                position += readLength;
            } else {
                readLength = src.read(b, off, len);
            }
        }
        return readLength;
    }
}
