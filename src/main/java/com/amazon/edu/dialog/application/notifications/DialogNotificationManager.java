package com.amazon.edu.dialog.application.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.base.BaseActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns push messages into system notifications and into notifications kept for the home screen.
 * A push message's data holds "title", "body" and "action"; its other entries, with the title, are the action's
 * arguments. A message of a story names it in "storyId": opening its notification opens that story.
 * The in-app notification's Open button performs the action (AMZNEvent.EventAction: STORY, COLLECTION, SEARCH,
 * GLOSSARY) as a hero page does: STORY opens "storyId", COLLECTION opens "collectionId" under the title.
 * A message with no body has nothing to show and is ignored.
 */
public class DialogNotificationManager {

    private static final String TAG = "DialogNotificationMgr";

    /** Intent extra carrying the id of the system notification that opened the app */
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    private static final String CHANNEL_ID = "rapids";
    public static final String TITLE = "title";
    private static final String BODY = "body";
    private static final String ACTION = "action";
    public static final String STORY_ID = "storyId";
    public static final String COLLECTION_ID = "collectionId";

    // Ids start above 0: 0 means "not opened from a notification"
    private static final AtomicInteger sNextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000) + 1);

    public static void processNotification(Context context, String json) {
        JsonObject data = new JsonParser().parse(json).getAsJsonObject();
        Log.d(TAG, "Processing notification " + data);
        if (TextUtils.isEmpty(getString(data, BODY))) {
            Log.w(TAG, "Ignoring a notification without a body");
            return;
        }

        ((DialogApplication) context.getApplicationContext()).getInAppNotficationCache().newNotification(data);
        postNotification(context, data);
    }

    public static InAppNotification buildNotification(JsonObject data, Context context) {
        InAppNotification notification = new InAppNotification();
        notification.iconResId = R.drawable.ic_notification;
        notification.body = getString(data, BODY);
        notification.action = getString(data, ACTION);
        notification.actionArgs = new Bundle();
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            String key = entry.getKey();
            if (!BODY.equals(key) && !ACTION.equals(key)) {
                notification.actionArgs.putString(key, entry.getValue().getAsString());
            }
        }
        return notification;
    }

    public static void removeNotification(Context context, int notificationId) {
        getNotificationManager(context).cancel(notificationId);
    }

    private static void postNotification(Context context, JsonObject data) {
        NotificationManager manager = getNotificationManager(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        String title = getString(data, TITLE);
        int id = sNextId.getAndIncrement();
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title != null ? title : context.getString(R.string.app_name))
                .setContentText(getString(data, BODY))
                .setAutoCancel(true);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.putExtra(NOTIFICATION_ID, id);
            String storyId = getString(data, STORY_ID);
            if (storyId != null) {
                intent.putExtra(BaseActivity.INTENT_STORY_ID, storyId);
            }
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        manager.notify(id, builder.build());
        Log.d(TAG, "Posted notification " + id);
    }

    private static String getString(JsonObject data, String key) {
        JsonElement element = data.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
