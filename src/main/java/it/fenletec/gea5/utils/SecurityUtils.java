/*
 * Holds two static checks: isDeviceRooted looks for the test-keys build tag and for su files at
 * fixed paths, stopping at the first hit, and isCheckSumValid hashes each signing certificate of
 * this package with SHA-256 and compares the hex text against an allow-list resource, ignoring
 * case.
 */
package it.fenletec.gea5.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import it.fenletec.gea5.R;

/**
 * Device and application integrity checks made at start-up.
 */
public class SecurityUtils {

    /**
     * Each path is tested with File.exists, which also reports false for a path it cannot access.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    };

    /**
     * A device counts as rooted when its build is signed with test keys or an su binary exists.
     */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys"))
            return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    /**
     * True when the SHA-256 of one of the app's signing certificates is listed in
     * R.array.certificates.
     */
    public static boolean isCheckSumValid(Context context) throws IOException {
        try {
            // GET_SIGNATURES yields the package's signing certificates; a missing package is
            // rethrown below as IOException.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            String[] allowed = context.getResources().getStringArray(R.array.certificates);
            // One digest is reused, because digest() returns the hash and resets it for the next
            // certificate.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : info.signatures) {
                String hash = toHex(digest.digest(signature.toByteArray()));
                for (String a : allowed) {
                    if (a.equalsIgnoreCase(hash))
                        return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x prints each byte as two lowercase hex digits with a leading zero, so a 32-byte
        // SHA-256 becomes a 64-character string.
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
