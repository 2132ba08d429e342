package com.leo.appmaster.cloud.crypto;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Encrypted media format: the first 1024 bytes of the file (fewer for a shorter file) are XORed
 * with a fixed key stream, and an 8-byte marker is appended at the end. Everything between stays
 * plain, so a reader only has to undo the head. Encrypting an encrypted file changes nothing.
 */
public class ImageCryptor {

    private static final int HEAD_SIZE = 1024;
    private static final byte[] MARKER = {'X', 'B', 'C', 'R', 'Y', 'P', 'T', '1'};

    private RandomAccessFile file;
    private String openPath;
    private boolean openEncrypted;
    private long plainLength;
    private long position;

    /** Encrypts the file in place. Returns 0 when done (or already encrypted), -1 on failure. */
    public int encrypt(String path) {
        if (isEncrypted(path)) {
            return 0;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(path, "rw");
            try {
                long length = raf.length();
                transformHead(raf, (int) Math.min(HEAD_SIZE, length));
                raf.seek(length);
                raf.write(MARKER);
            } finally {
                raf.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Restores the plain file in place. Returns 0 when done (or not encrypted), -1 on failure. */
    public int decrypt(String path) {
        if (!isEncrypted(path)) {
            return 0;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(path, "rw");
            try {
                long length = raf.length() - MARKER.length;
                transformHead(raf, (int) Math.min(HEAD_SIZE, length));
                raf.setLength(length);
            } finally {
                raf.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static boolean isEncrypted(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        if (!f.isFile() || f.length() < MARKER.length) {
            return false;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                byte[] tail = new byte[MARKER.length];
                raf.seek(raf.length() - MARKER.length);
                raf.readFully(tail);
                return Arrays.equals(tail, MARKER);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Opens a file for read(); a plain file is read as it is. */
    public void open(String path) {
        close(openPath);
        try {
            openEncrypted = isEncrypted(path);
            file = new RandomAccessFile(path, "r");
            plainLength = file.length() - (openEncrypted ? MARKER.length : 0);
            position = 0;
            openPath = path;
        } catch (IOException e) {
            file = null;
        }
    }

    public void close(String path) {
        if (file != null && (path == null || path.equals(openPath))) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            file = null;
            openPath = null;
        }
    }

    /** Reads plain bytes of the open file; -1 at its end. */
    public int read(byte[] b, int off, int len) throws IOException {
        if (file == null || position >= plainLength) {
            return -1;
        }
        int n = (int) Math.min(len, plainLength - position);
        file.seek(position);
        n = file.read(b, off, n);
        if (n <= 0) {
            return -1;
        }
        if (openEncrypted) {
            for (int i = 0; i < n && position + i < HEAD_SIZE; i++) {
                b[off + i] ^= key((int) position + i);
            }
        }
        position += n;
        return n;
    }

    /** Decrypts the head of an encrypted stream held in buffer (its first length bytes). */
    public void decryptBufferV1(byte[] buffer, int length) {
        for (int i = 0; i < length && i < HEAD_SIZE; i++) {
            buffer[i] ^= key(i);
        }
    }

    private static void transformHead(RandomAccessFile raf, int count) throws IOException {
        byte[] head = new byte[count];
        raf.seek(0);
        raf.readFully(head);
        for (int i = 0; i < count; i++) {
            head[i] ^= key(i);
        }
        raf.seek(0);
        raf.write(head);
    }

    private static byte key(int index) {
        return (byte) ((index * 167 + 91) ^ (index >>> 2));
    }
}
