// Stand-in for the sign-in and token service's credential store: there is one local account, made on
// first use with a generated directed id, and its token is derived from that id.
package com.amazon.identity.auth.device.credentials;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.utils.HashUtils;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class CredentialsFactory {
    private static final String PREFS = "com.amazon.identity.auth.device.credentials";
    private static final String KEY_DIRECTED_ID = "directed_id";

    private CredentialsFactory() {
    }

    // The credentials of the account, or null when it is not the local account.
    public static DeviceCredentials getCredentials(Context context, String directedId) {
        String local = localDirectedId(context);
        if (!local.equals(directedId)) {
            return null;
        }
        try {
            return new DeviceCredentials(local, HashUtils.computeSha256(context.getPackageName() + "/" + local));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DeviceCredentials getDefaultCredentials(Context context) {
        return getCredentials(context, localDirectedId(context));
    }

    private static synchronized String localDirectedId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String directedId = prefs.getString(KEY_DIRECTED_ID, null);
        if (directedId == null) {
            directedId = "local-account-" + UUID.randomUUID();
            prefs.edit().putString(KEY_DIRECTED_ID, directedId).commit();
        }
        return directedId;
    }
}
