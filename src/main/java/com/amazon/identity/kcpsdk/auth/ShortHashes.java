package com.amazon.identity.kcpsdk.auth;

import java.security.NoSuchAlgorithmException;

import com.amazon.identity.auth.device.utils.ErrorLogger;
import com.amazon.identity.auth.device.utils.HashUtils;

public final class ShortHashes
{
    private static final String TAG = ShortHashes.class.getName();

    private ShortHashes()
    {
    }

    /**
     * Returns an 8-character slice of the SHA-256 hash of the given value.
     *
     * @param realm the value to hash
     * @return the short hash, or null if the value is null or SHA-256 is unavailable
     */
    public static String shortHash(final String realm)
    {
        // A null value gives null without hashing anything.
        if (realm != null) {
            try {
                final String hash = HashUtils.computeSha256(realm);
                // The end index is exclusive, so this takes the 8 characters at indexes 23 through
                // 30. The hash string must be at least 31 characters long.
                return hash.substring(23, 31);
            } catch (NoSuchAlgorithmException e) {
                ErrorLogger.logError(TAG, "SHA-256 algorithm does not exist.  PANICK!", e);
                // Logs the error and returns null instead of throwing, so callers get null here as
                // well as for null input.
                return null;
            }
        } else {
            return null;
        }
    }


}
