// Stand-in for the login SDK's native signing library: each value is a digest computed from the call's inputs.
package com.velvilix.mega.jni;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LeoMegaJniHelper {

    /**
     * SHA-1 of the package name followed by the app's signing certificates.
     */
    public String nativeGetAppSign(Context context) {
        MessageDigest digest = newDigest("SHA-1");
        digest.update(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    digest.update(signature.toByteArray());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the package name alone is signed
        }
        return hex(digest.digest());
    }

    /**
     * SHA-256 of the app key followed by the data.
     */
    public String nativeGetContentSign(Context context, String appKey, byte[] data) {
        MessageDigest digest = newDigest("SHA-256");
        if (appKey != null) {
            digest.update(appKey.getBytes(StandardCharsets.UTF_8));
        }
        digest.update(data);
        return hex(digest.digest());
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
