package com.amazon.edu.dialog.login.fragments;

/**
 * Listener interface for the LauncherFragment so that it can inform its containing activity
 * of the user's choice
 */
public interface LauncherFragmentListener {
    /**
     * This fragment calls only startTrial and startTrialOnFire, from its buttons.
     */
    void startTrial();
    void startTrialOnFire();
    void signIn();
    void signInOnFire();
    void launchSubscription();
    void launchSubscriptionFire();
}
