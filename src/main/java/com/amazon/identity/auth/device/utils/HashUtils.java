package com.amazon.identity.auth.device.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

    private HashUtils() {
    }

    // The SHA-256 hash of the UTF-8 bytes of the value, as 64 lower-case hex digits.
    public static String computeSha256(final String value) throws NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        final StringBuilder hex = new StringBuilder(digest.length * 2);
        for (final byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
