package com.leo.push.util;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.NullCipher;

/**
 * Stand-in for the push feedback cipher, whose algorithm and key are not in this tree: the stream
 * passes the body through unchanged (no key is made up).
 */
public final class CryptoUtil {

    public static CipherOutputStream createCipherOutputStream(OutputStream out)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        return new CipherOutputStream(out, new NullCipher());
    }
}
