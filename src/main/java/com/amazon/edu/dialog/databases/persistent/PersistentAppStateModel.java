/*
 * Holds app-wide install and subscription flags in the APP_WIDE file, which this class refuses to
 * clear.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

/**
 * App state models that live throughout the history of the app
 */
public class PersistentAppStateModel extends BasePersistentData {

    private static final String JUST_INSTALLED = "JUST_INSTALLED";
    private static final String JUST_SUBSCRIBED = "JUST_SUBSCRIBED";

    public PersistentAppStateModel(Context context) {
        super(context, PersistentDataType.APP_WIDE);
    }

    @Override
    public void clear() {
        // Overridden so these flags cannot be wiped through this object; calling clear always
        // throws.
        throw new IllegalStateException("This model should never be cleared");
    }

    public void appInstalledComplete() {
        writeBoolean(JUST_INSTALLED, true);
    }

    public boolean isAppJustInstalled() {
        // The stored flag defaults to false, so this returns true until appInstalledComplete has
        // written true.
        return !getBoolean(JUST_INSTALLED);
    }

    public void justSubscribed() {
        writeBoolean(JUST_SUBSCRIBED, true);
    }

    public void justSubscribedComplete() {
        writeBoolean(JUST_SUBSCRIBED, false);
    }

    public boolean didUserJustSubscribe() {
        return getBoolean(JUST_SUBSCRIBED);
    }
}
