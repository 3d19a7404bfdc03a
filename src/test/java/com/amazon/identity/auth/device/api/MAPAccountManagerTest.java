package com.amazon.identity.auth.device.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MAPAccountManagerTest {

    private static final String ACCOUNT_ID = "com.amazon.dcp.sso.property.account.acctId";
    private static final String ERROR_CODE = "com.amazon.dcp.sso.ErrorCode";

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static class Answer implements Callback {
        Bundle mSuccess;
        Bundle mError;

        @Override
        public void onSuccess(Bundle result) {
            mSuccess = result;
        }

        @Override
        public void onError(Bundle error) {
            mError = error;
        }

        Answer settle() {
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }
    }

    @Test
    public void signInRegistersOneLastingAccountWithDerivedTokensUntilSignOut() {
        Answer signIn = new Answer();
        new MAPAccountManager(mContext).registerAccountWithUI(null, SigninOption.WebviewSignin, new Bundle(), signIn);
        assertNull(signIn.mSuccess);
        String id = signIn.settle().mSuccess.getString(ACCOUNT_ID);
        assertNotNull(id);
        assertEquals(id, new MAPAccountManager(mContext).getAccount());

        Answer again = new Answer();
        new MAPAccountManager(mContext).registerAccountWithUI(null, SigninOption.WebviewSignin, new Bundle(), again);
        assertEquals(MAPAccountManager.RegistrationError.ACCOUNT_ALREADY_EXISTS.ordinal(),
                again.settle().mError.getInt(ERROR_CODE, -1));
        assertEquals(id, again.mError.getString(ACCOUNT_ID));

        String key = TokenKeys.getAccessTokenKeyForPackage(mContext.getPackageName());
        Answer token = new Answer();
        Answer sameToken = new Answer();
        new TokenManagement(mContext).getToken(id, key, null, token);
        new TokenManagement(mContext).getToken(id, key, null, sameToken);
        String value = token.settle().mSuccess.getString("value_key");
        assertTrue(value.contains(id));
        assertEquals(value, sameToken.mSuccess.getString("value_key"));

        Answer signOut = new Answer();
        new MAPAccountManager(mContext).deregisterAccount(id, signOut);
        assertNotNull(signOut.settle().mSuccess);
        assertNull(new MAPAccountManager(mContext).getAccount());
        Answer noToken = new Answer();
        new TokenManagement(mContext).getToken(id, key, null, noToken);
        assertNotNull(noToken.settle().mError);
    }

    @Test
    public void cancelledSignInRegistersNothingAndOnlyOnce() {
        MAPAccountManager.setNextSigninError(MAPAccountManager.RegistrationError.CANCELLED);
        Answer cancelled = new Answer();
        new MAPAccountManager(mContext).registerAccountWithUI(null, SigninOption.WebviewSignin, new Bundle(), cancelled);
        assertEquals(MAPAccountManager.RegistrationError.CANCELLED.ordinal(),
                cancelled.settle().mError.getInt(ERROR_CODE, -1));
        assertNull(new MAPAccountManager(mContext).getAccount());

        Answer next = new Answer();
        new MAPAccountManager(mContext).registerAccountWithUI(null, SigninOption.WebviewSignin, new Bundle(), next);
        assertNotNull(next.settle().mSuccess);
    }
}
