/*
 * On a fresh start the activity shows a loading screen and asks for a weblab update. Whether the
 * sync succeeds or fails, it then tries a silent login, and falls back to the launcher fragment if
 * that login is not attempted. A launcher login result leads to a subscription status check under
 * PURCHASE_SUBSCRIPTION. An active or preview status moves on to profiles; any other status starts
 * a purchase, after which the status is checked once more with JUST_PURCHASED set. The bundle
 * passed through these steps starts as the launch intent's extras and becomes the profiles
 * intent's extras. Callbacks with other request codes go to the superclass, and the returned
 * boolean is true where this activity handled the result itself.
 */
package com.amazon.edu.dialog.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseActivity;
import com.amazon.edu.dialog.databases.managers.SubscriptionManager;
import com.amazon.edu.dialog.iap.InAppPurchaseManager;
import com.amazon.edu.dialog.login.fragments.LauncherFragment;
import com.amazon.edu.dialog.login.fragments.LauncherFragmentListener;
import com.amazon.edu.dialog.login.fragments.LoadingFragment;
import com.amazon.edu.dialog.profiles.ProfilesActivity;

/**
 * The app's start: syncs the weblabs, signs in (silently to a stored account, or from the launcher's
 * buttons), checks the subscription and hands on to the profiles screen.
 */
public class LauncherActivity extends BaseActivity implements LauncherFragmentListener {

    private static final String TAG = "LauncherActivity";

    private static final String JUST_PURCHASED = "JUST_PURCHASED";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideToolbar();

        // A restored activity skips this, so recreating it, for example on rotation, does not
        // start the weblab sync and login chain again.
        if (savedInstanceState == null) {
            setFragment(LoadingFragment.newInstance());
            getUserManager().updateWeblab();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getInAppPurchaseManager().onResume();
    }

    @Override
    public boolean weblabSyncSuccess(WeblabRequestCode requestCode, Bundle requestBundle) {
        // Only the UPDATE_WEBLABS request started in onCreate is handled here; any other code is
        // left to the base activity.
        if (requestCode != WeblabRequestCode.UPDATE_WEBLABS) {
            return super.weblabSyncSuccess(requestCode, requestBundle);
        }
        attemptLogin();
        return true;
    }

    @Override
    public boolean weblabSyncFailure(WeblabRequestCode requestCode, Bundle requestBundle) {
        if (requestCode != WeblabRequestCode.UPDATE_WEBLABS) {
            return super.weblabSyncFailure(requestCode, requestBundle);
        }
        // A failed sync does not stop the start: login still goes ahead.
        Log.e(TAG, "Weblab sync failed, using the stored treatments");
        attemptLogin();
        return true;
    }

    private void attemptLogin() {
        // A false result shows the launcher's buttons instead, where the user can sign in by hand.
        if (!getUserManager().attemptLoginToExistingAccount(LoginRequestCode.LAUNCHER, getExtras())) {
            showLauncherFragment();
        }
    }

    @Override
    public boolean loginSuccess(LoginRequestCode loginRequestCode, Bundle requestBundle) {
        // The base class sees every login result, but only LAUNCHER and LAUNCHER_MANUAL go on to
        // the subscription check; any other code returns false.
        super.loginSuccess(loginRequestCode, requestBundle);
        if (!isLauncherLogin(loginRequestCode)) {
            return false;
        }
        checkSubscription(requestBundle);
        return true;
    }

    @Override
    public boolean loginFailure(LoginRequestCode loginRequestCode, Bundle requestBundle, String additionalMessage) {
        super.loginFailure(loginRequestCode, requestBundle, additionalMessage);
        if (!isLauncherLogin(loginRequestCode)) {
            return false;
        }
        showLauncherFragment();
        if (!TextUtils.isEmpty(additionalMessage)) {
            showErrorToast(additionalMessage);
        }
        return true;
    }

    @Override
    public boolean subscriptionSuccess(IAPRequestCode subscriptionRequestCode, Bundle subscriptionRequestBundle,
                                       SubscriptionManager.SubscriptionModel subscriptionModel) {
        if (subscriptionRequestCode != IAPRequestCode.PURCHASE_SUBSCRIPTION) {
            return super.subscriptionSuccess(subscriptionRequestCode, subscriptionRequestBundle, subscriptionModel);
        }

        // Only purchaseSubscription's success callback sets this flag; getBoolean gives false when
        // it is absent, which marks a first check.
        final boolean justPurchased = subscriptionRequestBundle.getBoolean(JUST_PURCHASED);
        Log.i(TAG, "Subscription status " + subscriptionModel.status + (justPurchased ? " after a purchase" : ""));
        // With an active or preview status the user goes to profiles. Otherwise, right after a
        // purchase, the launcher is shown with an error instead of buying again; on a first check
        // a purchase is offered. Example: a first check finds no active subscription, so a
        // purchase starts; on success the recheck carries true, and a still-inactive status ends
        // at the launcher rather than looping.
        if (subscriptionModel.status == SubscriptionManager.SubscriptionStatus.ACTIVE
                || subscriptionModel.status == SubscriptionManager.SubscriptionStatus.PREVIEW) {
            if (justPurchased) {
                getAppStateModel().justSubscribed();
            }
            showProfilesActivity(subscriptionRequestBundle);
        } else if (justPurchased) {
            showLauncherFragment();
            showErrorToast(R.string.launcher_subscription_not_confirmed);
        } else {
            purchaseSubscription(subscriptionRequestBundle);
        }
        return true;
    }

    @Override
    public boolean subscriptionFailure(IAPRequestCode subscriptionRequestCode, Bundle subscriptionRequestBundle) {
        if (subscriptionRequestCode != IAPRequestCode.PURCHASE_SUBSCRIPTION) {
            return super.subscriptionFailure(subscriptionRequestCode, subscriptionRequestBundle);
        }
        showLauncherFragment();
        showErrorToast(R.string.launcher_subscription_error);
        return true;
    }

    @Override
    public void startTrial() {
        signIn();
    }

    @Override
    public void startTrialOnFire() {
        signInOnFire();
    }

    @Override
    public void signIn() {
        setFragment(LoadingFragment.newInstance());
        getUserManager().login(this, LoginRequestCode.LAUNCHER_MANUAL, getExtras());
    }

    @Override
    public void signInOnFire() {
        setFragment(LoadingFragment.newInstance());
        getUserManager().forceSignIn(this, LoginRequestCode.LAUNCHER_MANUAL, getExtras());
    }

    @Override
    public void launchSubscription() {
        // A non-empty directed id means someone is already signed in, so only the subscription is
        // checked. Otherwise sign-in comes first, and its loginSuccess then runs the check.
        if (!TextUtils.isEmpty(getCurrentUser().getDirectedId())) {
            checkSubscription(getExtras());
        } else {
            signIn();
        }
    }

    @Override
    public void launchSubscriptionFire() {
        if (!TextUtils.isEmpty(getCurrentUser().getDirectedId())) {
            checkSubscription(getExtras());
        } else {
            signInOnFire();
        }
    }

    private void checkSubscription(Bundle requestBundle) {
        setFragment(LoadingFragment.newInstance());
        // A null bundle is replaced by an empty one, so a bundle is always passed on.
        getUserManager().getSubscriptionStatus(IAPRequestCode.PURCHASE_SUBSCRIPTION,
                requestBundle == null ? new Bundle() : requestBundle, getCurrentUser().getDirectedId());
    }

    private void purchaseSubscription(final Bundle requestBundle) {
        getInAppPurchaseManager().purchase(new InAppPurchaseManager.PurchaseCallback() {
            @Override
            public void success() {
                // The receipt is on the server now: the server's status decides
                final Bundle recheckBundle = new Bundle(requestBundle);
                // The flag is set on a copy, so the launch extras held in requestBundle stay
                // unchanged.
                recheckBundle.putBoolean(JUST_PURCHASED, true);
                checkSubscription(recheckBundle);
            }

            @Override
            public void cancelled() {
                showLauncherFragment();
                showErrorToast(R.string.launcher_subscription_required);
            }

            @Override
            public void networkError() {
                showLauncherFragment();
                showErrorToast(R.string.no_internet_connection);
            }

            @Override
            public void overrideFire() {
                showLauncherFragment();
                showErrorToast(R.string.launcher_subscription_unavailable);
            }
        });
    }

    private void showLauncherFragment() {
        setFragment(LauncherFragment.newInstance());
    }

    /**
     * The hand-off to the profiles screen, forwarding the extras this start was given
     * (INTENT_STORY_ID, NOTIFICATION_ID from a push notification).
     */
    private void showProfilesActivity(Bundle requestBundle) {
        final Bundle extras = new Bundle(requestBundle);
        // The internal flag is removed so that only the launch extras reach the profiles screen.
        extras.remove(JUST_PURCHASED);

        final Intent intent = new Intent(this, ProfilesActivity.class);
        intent.putExtras(extras);
        // CLEAR_TASK with NEW_TASK starts profiles in a fresh task, and finish() closes the
        // launcher, so pressing back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private Bundle getExtras() {
        final Bundle extras = getIntent().getExtras();
        // Returns an empty bundle when the app was launched without extras, so callers never get
        // null.
        return extras == null ? new Bundle() : extras;
    }

    private static boolean isLauncherLogin(LoginRequestCode loginRequestCode) {
        // Both the silent login and the button-driven sign-ins count as launcher logins.
        return loginRequestCode == LoginRequestCode.LAUNCHER || loginRequestCode == LoginRequestCode.LAUNCHER_MANUAL;
    }
}
