/*
 * Hashes a string to a lowercase hex MD5 digest, used as an id or as part of a file name.
 */
package com.leo.platformlib.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringHashUtils {

    /**
     * MD5 of the string, in hex.
     */
    public static String hash(String value) {
        try {
            // getBytes uses the platform's default charset, and a null value throws.
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two hex digits per byte, so the 16-byte digest gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback is the decimal String.hashCode, which can be negative.
            return String.valueOf(value.hashCode());
        }
    }
}
