// Stand-in for the Amazon sign-in (MAP) API's MAPAccountManager: a local sign-in service. Signing in
// registers one local account under a generated directed id, kept in the app's SharedPreferences so it
// outlives the process; signing out deregisters it. Callbacks arrive later on the main looper, as the
// real service answers asynchronously.
package com.amazon.identity.auth.device.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

public class MAPAccountManager {

    /** Errors of the account requests; each one's ordinal is the error code in the error bundle. */
    public enum RegistrationError {
        REGISTER_FAILED,
        ACCOUNT_ALREADY_EXISTS,
        CANCELLED,
        NO_ACCOUNT
    }

    private static final String TAG = "MAPAccountManager";
    static final String KEY_DIRECTED_ID = "com.amazon.dcp.sso.property.account.acctId";
    static final String KEY_ACCOUNT = "authAccount";
    static final String KEY_ERROR_CODE = "com.amazon.dcp.sso.ErrorCode";
    static final String KEY_ERROR_MESSAGE = "com.amazon.dcp.sso.ErrorMessage";
    private static final String PREFS = "map_stand_in";
    private static final String PREF_ACCOUNT = "account";

    private static RegistrationError sNextSigninError;

    private final SharedPreferences mPrefs;

    public MAPAccountManager(Context context) {
        mPrefs = prefs(context);
    }

    /** For tests only: the next sign-in (register or authenticate) ends with this error instead. */
    public static void setNextSigninError(RegistrationError error) {
        sNextSigninError = error;
    }

    /** The registered account's directed id, or null when nobody is signed in. */
    public String getAccount() {
        return mPrefs.getString(PREF_ACCOUNT, null);
    }

    /**
     * The activity, option and options arguments are ignored and no screen appears, so the account
     * is made at once, where the real manager first has the user sign in; while an account exists,
     * a second register fails with ACCOUNT_ALREADY_EXISTS and carries that account's id.
     */
    public void registerAccountWithUI(Activity activity, SigninOption option, Bundle options, Callback callback) {
        RegistrationError error = takeNextSigninError();
        String account = getAccount();
        if (error != null) {
            answerError(callback, error, null);
        } else if (account != null) {
            answerError(callback, RegistrationError.ACCOUNT_ALREADY_EXISTS, account);
        } else {
            account = "amzn1.account." + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            mPrefs.edit().putString(PREF_ACCOUNT, account).apply();
            Log.i(TAG, "Registered account " + account);
            Bundle result = accountBundle(account);
            result.putString(KEY_ACCOUNT, account);
            answer(callback, true, result);
        }
    }

    /**
     * No screen here either: the call succeeds only when options name the stored directed id, else
     * it fails with NO_ACCOUNT.
     */
    public void authenticateAccountWithUI(Activity activity, SigninOption option, Bundle options, Callback callback) {
        RegistrationError error = takeNextSigninError();
        String account = getAccount();
        if (error != null) {
            answerError(callback, error, null);
        } else if (account == null || !account.equals(options.getString(KEY_DIRECTED_ID))) {
            answerError(callback, RegistrationError.NO_ACCOUNT, null);
        } else {
            answer(callback, true, accountBundle(account));
        }
    }

    public void deregisterAccount(String directedId, Callback callback) {
        String account = getAccount();
        if (account == null || !account.equals(directedId)) {
            answerError(callback, RegistrationError.NO_ACCOUNT, null);
        } else {
            mPrefs.edit().clear().apply();
            Log.i(TAG, "Deregistered account " + account);
            answer(callback, true, accountBundle(account));
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static Bundle accountBundle(String directedId) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_DIRECTED_ID, directedId);
        return bundle;
    }

    static void answerError(Callback callback, RegistrationError error, String directedId) {
        Bundle bundle = TextUtils.isEmpty(directedId) ? new Bundle() : accountBundle(directedId);
        bundle.putInt(KEY_ERROR_CODE, error.ordinal());
        bundle.putString(KEY_ERROR_MESSAGE, error.name());
        Log.w(TAG, "Request failed: " + error);
        answer(callback, false, bundle);
    }

    static void answer(final Callback callback, final boolean success, final Bundle bundle) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(bundle);
                } else {
                    callback.onError(bundle);
                }
            }
        });
    }

    private static synchronized RegistrationError takeNextSigninError() {
        RegistrationError error = sNextSigninError;
        sNextSigninError = null;
        return error;
    }
}
