/*
 * Keeps the notification preference in a PersistentUserSettingsModel and mirrors it to the server.
 * setAreNotificationsEnabled stores the flag locally first, then gets a push token from
 * NotificationInterface and sends the directed id, the device's ANDROID_ID, the device model, "on"
 * or "off", and the token. clear and notificationTokenUpdated both go through it: clear resets
 * local settings and reports notifications off, while notificationTokenUpdated resends the stored
 * flag so the server receives the current token.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.amazon.edu.dialog.application.notifications.NotificationInterface;
import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.databases.persistent.PersistentUserSettingsModel;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;
import com.amazon.edu.dialog.network.v2.notifications.AMZNNotificationsInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserSettingsManager extends BaseManager {
    private static final String TAG = "UserSettingsManager";

    private final PersistentUserSettingsModel mUserSettings;
    private final AMZNNotificationsInterface mInterface;
    private final NotificationInterface mNotificationInterface;

    public UserSettingsManager(Context context, AMZNNotificationsInterface notificationsInterface,
                               NotificationInterface notificationInterface) {
        super(context);
        mUserSettings = new PersistentUserSettingsModel(context);
        mInterface = notificationsInterface;
        mNotificationInterface = notificationInterface;
    }

    public void clear(String directedId) {
        // Local settings are reset first; the call below then stores false again and tells the
        // server notifications are off.
        mUserSettings.clear();
        setAreNotificationsEnabled(false, directedId);
    }

    public boolean areNotificationsEnabled() {
        return mUserSettings.areNotificationsEnabled();
    }

    public void setAreNotificationsEnabled(final boolean enabled, final String directedId) {
        Log.d(TAG, "Updating areNotificationsEnabled: " + enabled);
        // Stored before the token lookup, so areNotificationsEnabled returns the new value even if
        // the server update never completes.
        mUserSettings.setAreNotificationsEnabled(enabled);

        // ANDROID_ID identifies this device in the server update.
        final String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        mNotificationInterface.getToken(mContext, new NotificationInterface.TokenCallback() {
            @Override
            public void tokenLoaded(String token) {
                if (token == null) {
                    Log.e(TAG, "Null Notification Token");
                }

                // A missing token is sent as an empty string
                mInterface.updateCoppaNotification(directedId, deviceId, Build.MODEL,
                        enabled ? "on" : "off", token == null ? "" : token)
                        .enqueue(new Callback<AMZNResponse<AMZNVoidResponse>>() {
                            @Override
                            public void onResponse(Call<AMZNResponse<AMZNVoidResponse>> call,
                                                   Response<AMZNResponse<AMZNVoidResponse>> response) {
                                // The response is only passed to printError; no result reaches the
                                // caller, and the local flag is not changed back.
                                if (response.body() != null) {
                                    response.body().printError();
                                }
                            }

                            // Transport failures are ignored, leaving the server out of step with
                            // the stored flag until the next update.
                            @Override
                            public void onFailure(Call<AMZNResponse<AMZNVoidResponse>> call, Throwable throwable) {

                            }
                        });
            }
        });
    }

    /**
     * Resends the stored flag unchanged so the update goes out with a freshly fetched token.
     */
    public void notificationTokenUpdated(String directedId) {
        setAreNotificationsEnabled(areNotificationsEnabled(), directedId);
    }
}
