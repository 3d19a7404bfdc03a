/*
 * Stores one flag, whether notifications are enabled, under the NOTIFICATIONS key of the
 * USER_SETTINGS store.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

public class PersistentUserSettingsModel extends BasePersistentData {
    private static final String NOTIFICATIONS = "NOTIFICATIONS";

    public PersistentUserSettingsModel(final Context context) {
        super(context, PersistentDataType.USER_SETTINGS);
    }

    /**
     * Reads the flag with getBoolean, so before any setter call it returns whatever that method
     * gives for a missing key.
     */
    public boolean areNotificationsEnabled() {
        return getBoolean(NOTIFICATIONS);
    }
    public void setAreNotificationsEnabled(boolean areNotificationsEnabled) {
        writeBoolean(NOTIFICATIONS, areNotificationsEnabled);
    }
}
