/*
 * Turns screen-off and user-present broadcasts into analytics calls. Screen-off logs an event and
 * then pauses analytics, while unlocking resumes analytics and then logs the screen-on event. One
 * lazily created instance is meant to be registered with INTENT_FILTER, which lists exactly the
 * two actions the switch handles.
 */
package com.amazon.edu.dialog.application.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;

public class ScreenLockReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenLockReceiver";

    /**
     * Created on the first getInstance call and reused afterwards, so registering and
     * unregistering refer to the same receiver object.
     */
    private static ScreenLockReceiver mInstance;

    public static final IntentFilter INTENT_FILTER;

    static {
        INTENT_FILTER = new IntentFilter();
        INTENT_FILTER.addAction(Intent.ACTION_SCREEN_OFF);
        INTENT_FILTER.addAction(Intent.ACTION_USER_PRESENT);
    }

    public static ScreenLockReceiver getInstance() {
        if (mInstance == null) {
            mInstance = new ScreenLockReceiver();
        }

        return mInstance;
    }

    private ScreenLockReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The order of steps differs per branch so each event is logged while analytics is active:
        // the screen-off event before pausing, the screen-on event after resuming.
        switch (action) {
            case Intent.ACTION_SCREEN_OFF:
                DialogApplication.logAnalytics(AnalyticsTag.SCREEN_OFF);
                DialogApplication.pauseAnalytics(TAG);
                break;
            case Intent.ACTION_USER_PRESENT:
                DialogApplication.resumeAnalytics(TAG);
                DialogApplication.logAnalytics(AnalyticsTag.SCREEN_ON);
                break;
            default:
                // Reached for any action other than the two that INTENT_FILTER lists.
                Log.e(TAG, "Unknown intent action received: " + intent.getAction());
                break;
        }
    }
}
