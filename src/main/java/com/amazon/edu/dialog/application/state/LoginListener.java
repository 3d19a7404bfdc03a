/*
 * Callback contract for login outcomes: a true return tells LoginLifecycleManager the listener
 * consumed the result for that request code, and false lets the manager keep it pending.
 */
package com.amazon.edu.dialog.application.state;

import android.os.Bundle;

public interface LoginListener {

    enum LoginRequestCode {
        LAUNCHER,
        LAUNCHER_MANUAL,
        SETTINGS_EDIT_PROFILE,
        SETTINGS_DELETE_PROFILE,
        SETTINGS_NOTIFICATIONS,
        MAIN_CREATE_PROFILE,
        PROFILES_CREATE,
        PARENT_DASHBOARD
    }

    boolean loginSuccess(LoginRequestCode requestCode, Bundle args);
    boolean loginFailure(LoginRequestCode requestCode, Bundle args, String message);
}
