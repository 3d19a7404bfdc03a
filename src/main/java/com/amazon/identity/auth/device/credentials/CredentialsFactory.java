// Stand-in for the sign-in and token service's credential store: the one local account is the one that
// the sign-in stand-in (MAPAccountManager) registered; its device token is derived from its directed id.
package com.amazon.identity.auth.device.credentials;

import android.content.Context;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.utils.HashUtils;

import java.security.NoSuchAlgorithmException;

public final class CredentialsFactory {

    private CredentialsFactory() {
    }

    // The credentials of the account, or null when it is not the signed-in local account.
    public static DeviceCredentials getCredentials(Context context, String directedId) {
        String account = new MAPAccountManager(context).getAccount();
        if (account == null || !account.equals(directedId)) {
            return null;
        }
        try {
            return new DeviceCredentials(account, HashUtils.computeSha256(context.getPackageName() + "|" + account));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // The signed-in local account's credentials, or null when nobody is signed in.
    public static DeviceCredentials getDefaultCredentials(Context context) {
        return getCredentials(context, new MAPAccountManager(context).getAccount());
    }
}
