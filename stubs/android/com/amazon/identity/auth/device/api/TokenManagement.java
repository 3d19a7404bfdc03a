// Stand-in for the Amazon sign-in (MAP) API's TokenManagement: hands out tokens of the account that
// MAPAccountManager registered, derived from the directed id and the token key:
// "local|<directed id>|<first 32 hex digits of SHA-256 of directedId + "|" + key>".
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TokenManagement {

    private final Context mContext;

    public TokenManagement(Context context) {
        mContext = context;
    }

    public void getToken(String directedId, String key, Bundle options, Callback callback) {
        String account = new MAPAccountManager(mContext).getAccount();
        if (account == null || !account.equals(directedId)) {
            MAPAccountManager.answerError(callback, MAPAccountManager.RegistrationError.NO_ACCOUNT, null);
            return;
        }
        Bundle result = new Bundle();
        result.putString("value_key", "local|" + directedId + "|" + sha256Hex(directedId + "|" + key).substring(0, 32));
        MAPAccountManager.answer(callback, true, result);
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
