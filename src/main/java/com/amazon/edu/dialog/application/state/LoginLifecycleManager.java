/*
 * Passes login results to every registered LoginListener and keeps the latest result that no
 * listener accepted. A result counts as handled if at least one listener returns true. Otherwise
 * it is stored in the three pending fields, overwriting any earlier one. Each newly registered
 * listener is offered the stored result at once, and the fields are cleared once a listener
 * accepts it.
 */
package com.amazon.edu.dialog.application.state;

import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class LoginLifecycleManager {

    private static final String TAG = "LoginLifecycleManager";

    /**
     * A HashSet, so a listener registered twice is held once, and the order of notification is
     * unspecified.
     */
    private final Set<LoginListener> mLoginListeners = new HashSet<>();

    /*
     * If a login result comes into the system and no registered listener handles it,
     * the result is saved until a suitable login listener is registered.
     * Only the result of the most recent unhandled login is held.
     */
    private LoginListener.LoginRequestCode mPendingRequestCode = null;
    private Bundle mPendingArgs = null;
    private String mPendingMessage  = null;

    public void registerLoginListener(LoginListener listener) {
        mLoginListeners.add(listener);
        checkPending(listener);
    }

    public void deregisterLoginListener(LoginListener listener) {
        mLoginListeners.remove(listener);
    }

    public void handleLoginSuccess(LoginListener.LoginRequestCode requestCode, Bundle args) {
        boolean result = false;
        // Every listener is called even after one returns true, because |= evaluates both sides;
        // result ends true if any listener returned true.
        for (LoginListener listener : mLoginListeners) {
            result |= listener.loginSuccess(requestCode, args);
        }

        if (!result) {
            Log.e(TAG, "RequestCode " + requestCode + " was not handled");
            // A null message marks the stored result as a success for checkPending.
            pending(requestCode, args, null);
        }
    }

    public void handleLoginFailure(LoginListener.LoginRequestCode requestCode, Bundle args, String message) {
        boolean result = false;
        for (LoginListener listener : mLoginListeners) {
            result |= listener.loginFailure(requestCode, args, message);
        }

        if (!result) {
            Log.e(TAG, "RequestCode " + requestCode + " FAIL was not handled");
            pending(requestCode, args, message);
        }
    }

    private void pending(LoginListener.LoginRequestCode requestCode, Bundle args, String message) {
        mPendingRequestCode = requestCode;
        mPendingArgs = args;
        mPendingMessage = message;
    }

    private void checkPending(LoginListener listener) {
        if (mPendingRequestCode != null) {
            boolean handled;
            // The presence of a stored message tells a failure apart from a success.
            if (mPendingMessage != null) {
                handled = listener.loginFailure(mPendingRequestCode, mPendingArgs, mPendingMessage);
            }
            else {
                handled = listener.loginSuccess(mPendingRequestCode, mPendingArgs);
            }

            // If this listener declines, the result stays pending for the next registration.
            if (handled) {
                Log.i(TAG, "Pending request " + mPendingRequestCode + " was handled");
                mPendingRequestCode = null;
                mPendingArgs = null;
                mPendingMessage = null;
            }
        }
    }
}
