/*
 * Handles incoming Firebase Cloud Messaging messages. It logs the message metadata, every data
 * pair and any notification body, then records a push-received analytics event. Finally it passes
 * the data map, serialized as JSON, to DialogNotificationManager. The notification payload itself
 * is only logged and never reaches the processor.
 */
package com.amazon.edu.dialog.notifications;

import android.util.Log;

import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.application.notifications.DialogNotificationManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

public class RapidsFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessaging";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived id: " + remoteMessage.getMessageId());
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "TO: " + remoteMessage.getTo());
        Log.d(TAG, "Message Type: " + remoteMessage.getMessageType());

        // Each key is looked up again through getData, so this loop only logs and does not change
        // the map.
        for (String key : remoteMessage.getData().keySet()) {
            String value = remoteMessage.getData().get(key);
            Log.d(TAG, "key: " + key + " value: " + value);
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages carry no notification payload
        if (notification != null) {
            Log.d(TAG, "Body: " + notification.getBody());
            Log.d(TAG, "Click Action: " + notification.getClickAction());
        }

        // Logged before processing, so the push counts as received even if processing afterwards
        // fails.
        DialogApplication.logAnalytics(AnalyticsTag.PUSH_NOTIFICATION_RECEIVED);
        // Gson writes the string map as one flat JSON object, so data a=1, b=2 arrives as
        // {"a":"1","b":"2"}.
        DialogNotificationManager.processNotification(
                getApplicationContext(), new Gson().toJson(remoteMessage.getData()));
    }
}
