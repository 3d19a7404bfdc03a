package com.amazon.edu.dialog.application.notifications;

import android.content.Context;

/**
 * Source of the push notification token of this device
 */
public interface NotificationInterface {

    void getToken(Context context, TokenCallback callback);

    interface TokenCallback {
        void tokenLoaded(String token);
    }
}
