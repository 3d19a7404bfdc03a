/*
 * Asks SubscriptionManager for subscription status and passes the answer from its callback to
 * every registered listener. A successful response that no listener accepts is stored as the
 * single pending result. That result is offered to each listener on registration until one accepts
 * it. Error and network-error callbacks share one failure path that notifies listeners but stores
 * nothing. Each callback captures its own request code and args, so overlapping lookups each
 * report with their own values.
 */
package com.amazon.edu.dialog.application.state;

import android.os.Bundle;
import android.util.Log;

import com.amazon.edu.dialog.databases.managers.SubscriptionManager;

import java.util.HashSet;
import java.util.Set;

public class SubscriptionLifecycleManager {

    private static final String TAG = "SbscriptionLifcycleMngr"; //Android limits to 23 chars
    /**
     * A HashSet, so duplicate registrations collapse and the order of notification is unspecified.
     */
    private final Set<SubscriptionLifecycleListener> mListeners = new HashSet<>();
    private final SubscriptionManager mSubscriptionManager;


    /*
     * If a sub status response comes into the system and no registered listener handles it,
     * the result is saved until a suitable subscription listener is registered.
     * Only the result of the most recent unhandled response is held.
     */
    private SubscriptionLifecycleListener.IAPRequestCode mPendingRequestCode = null;
    private Bundle mPendingArgs = null;
    /**
     * Kept with the request code; checkPending tests only the request code to decide whether
     * anything is pending.
     */
    private SubscriptionManager.SubscriptionModel mPendingSubscriptionModel;

    public SubscriptionLifecycleManager(SubscriptionManager subscriptionManager) {
        this.mSubscriptionManager = subscriptionManager;
    }

    public void registerIAPListener(SubscriptionLifecycleListener listener) {
        mListeners.add(listener);
        checkPending(listener);
    }

    public void deregisterIAPListener(SubscriptionLifecycleListener listener) {
        mListeners.remove(listener);
    }

    public void getSubscriptionStatus(final SubscriptionLifecycleListener.IAPRequestCode requestCode, final Bundle args, String directedId) {
        // The directed id is passed through unchanged; listeners learn the outcome only through
        // this callback, never from this method's return.
        mSubscriptionManager.getSubscriptionStatus(directedId, new SubscriptionManager.SubscriptionCallback() {
            @Override
            public void onSubscriptionResponse(SubscriptionManager.SubscriptionModel subscriptionModel) {

                boolean wasHandled = false;
                for (SubscriptionLifecycleListener listener : mListeners) {
                    // All listeners are called even after one returns true, since |= evaluates
                    // both sides.
                    wasHandled |= listener.subscriptionSuccess(requestCode, args, subscriptionModel);
                }

                if (!wasHandled) {
                    Log.i(TAG, "Saving " + requestCode +" as pending");
                    // Overwrites any earlier pending response.
                    savePending(requestCode, args, subscriptionModel);
                }
            }

            @Override
            public void onError() {
                // Both error kinds reach listeners the same way, so listeners cannot tell a
                // network error from any other.
                handleFailure(requestCode, args);
            }

            @Override
            public void onNetworkError() {
                handleFailure(requestCode, args);
            }
        });
    }

    private void handleFailure(SubscriptionLifecycleListener.IAPRequestCode requestCode, Bundle args) {
        boolean wasHandled = false;
        for (SubscriptionLifecycleListener listener : mListeners) {
            wasHandled |= listener.subscriptionFailure(requestCode, args);
        }

        if (!wasHandled) {
            Log.e(TAG, "Subscription requestCode " + requestCode + " FAIL was not handled");
            //TODO: Save a fail variable
            Log.e(TAG, "TODO: Persist fail result");
        }
    }

    private void savePending(SubscriptionLifecycleListener.IAPRequestCode requestCode, Bundle args, SubscriptionManager.SubscriptionModel subscriptionModelResult) {
        mPendingRequestCode = requestCode;
        mPendingArgs = args;
        mPendingSubscriptionModel = subscriptionModelResult;
    }

    private void checkPending(SubscriptionLifecycleListener listener) {
        if (mPendingRequestCode != null) {
            boolean wasHandled;
            // Pending entries come only from successful responses, so only subscriptionSuccess is
            // replayed.
            wasHandled = listener.subscriptionSuccess(mPendingRequestCode, mPendingArgs, mPendingSubscriptionModel);

            if (wasHandled) {
                Log.i(TAG, "Delayed IAP request " + mPendingRequestCode + " was handled");
                mPendingRequestCode = null;
                mPendingArgs = null;
            }
        }
    }
}
