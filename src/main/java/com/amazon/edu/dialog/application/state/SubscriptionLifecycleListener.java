/*
 * Callback contract for subscription status lookups: success carries the SubscriptionModel, and a
 * true return tells SubscriptionLifecycleManager the result was consumed.
 */
package com.amazon.edu.dialog.application.state;

import android.os.Bundle;

import com.amazon.edu.dialog.databases.managers.SubscriptionManager;

public interface SubscriptionLifecycleListener {

    enum IAPRequestCode {
        PURCHASE_SUBSCRIPTION
    }

    boolean subscriptionSuccess(IAPRequestCode requestCode, Bundle args, SubscriptionManager.SubscriptionModel subscriptionModel);

    boolean subscriptionFailure(IAPRequestCode requestCode, Bundle args);
}
