/*
 * Callback contract for weblab syncs: a true return tells WebLabManager the outcome was consumed,
 * and false leaves it pending for the next listener registered.
 */
package com.amazon.edu.dialog.application.weblab;

import android.os.Bundle;

public interface WeblabLifecycleListener {

    enum WeblabRequestCode {
        UPDATE_WEBLABS
    }

    boolean weblabSyncSuccess(WeblabRequestCode requestCode, Bundle args);

    boolean weblabSyncFailure(WeblabRequestCode requestCode, Bundle args);
}
