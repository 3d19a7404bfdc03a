/*
 * Reacts to Firebase instance ID token refreshes by reading the new token and telling the current
 * user's settings that the notification token changed. Only the current user's directed ID is
 * passed along, not the token string. Both lookups cast the application context, so the
 * application must be a DialogApplication.
 */
package com.amazon.edu.dialog.notifications;

import android.util.Log;

import com.amazon.edu.dialog.application.DialogApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Service which listens for refresh events to the InstanceId
 */

public class InstanceIdRefresherService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Log.d("InstanceIdRefresher", "TOKEN REFRESHED");
        String refreshToken = FirebaseInstanceId.getInstance().getToken();

        ((DialogApplication)getApplicationContext()).getUserManager().getCurrentUserSettings()
                .notificationTokenUpdated(((DialogApplication)getApplicationContext()).getUserManager().getCurrentUser().getDirectedId());
    }

}
