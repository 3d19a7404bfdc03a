/*
 * Persists a first-in, first-out queue of notifications in the IN_APP_NOTIFICATION file. The queue
 * is a JSON array of integer ids saved as a string under ID_QUEUE. Each notification's JSON text
 * is saved under NOTIFICATION_ plus its id. Adding a notification picks a free id, appends it to
 * the queue and stores the text. Taking one pops the first id, reads and deletes its text, and
 * builds an InAppNotification from it.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.edu.dialog.application.notifications.DialogNotificationManager;
import com.amazon.edu.dialog.application.notifications.InAppNotification;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.Set;

/**
 * A queue for storing and receiving notifications
 */
public class InAppNotificationCache extends BasePersistentData {

    private static final String TAG = "InAppNotificationCache";
    private static final String NOTIFICATION_TAG = "NOTIFICATION_";
    private static final String ID_QUEUE = "ID_QUEUE";
    private static final int NO_ID = -1;

    public InAppNotificationCache(Context context) {
        super(context, PersistentDataType.IN_APP_NOTIFICATION);
    }

    /**
     * Stores a new notification in the queue
     * @param notification Raw JsonObject representation of the notification
     */
    public void newNotification(JsonObject notification) {
        // The id is reserved in the queue before the text is written, so the text is stored under
        // the key of a queued id.
        int id = enqueueNextId();
        writeString(NOTIFICATION_TAG + id, notification.toString());
    }

    /**
     * Checks the queue for any notifications
     * @return boolean true if a notification exists in the queue and false if none exist
     */
    public boolean notificationExists() {
        JsonArray queue = getQueue();
        // Both cases mean the queue is empty: null when nothing has been stored, and an empty
        // array after the last id was popped.
        return queue != null && queue.size() > 0;
    }

    public InAppNotification getNextNotification() {
        int id = dequeueId();
        InAppNotification notification;
        // An empty queue yields null rather than an exception.
        if (id == NO_ID) {
            notification = null;
        } else {
            String notificationRaw = getString(NOTIFICATION_TAG + id);
            // The stored text is deleted before parsing, so an entry that fails to parse is not
            // returned again.
            clearString(NOTIFICATION_TAG + id);
            if (TextUtils.isEmpty(notificationRaw)) {
                throw new IllegalStateException("Notification is empty");
            }
            JsonParser parser = new JsonParser();
            JsonObject element = parser.parse(notificationRaw).getAsJsonObject();
            notification = DialogNotificationManager.buildNotification(element, mContext);
        }
        return notification;
    }

    private int enqueueNextId() {
        JsonArray queue = getQueue();
        int id;
        if (queue == null) {
            id = 0;
            queue = new JsonArray();
        } else {
            Set<Integer> takenIds = new HashSet<>();
            for (JsonElement elem: queue) {
                takenIds.add(elem.getAsInt());
            }
            id = 0;
            // Takes the smallest non-negative id not in the queue. For a queue of [0, 2] the loop
            // stops at 1, and the queue becomes [0, 2, 1].
            while (takenIds.contains(id)) {
                id += 1;
            }
        }
        Log.d(TAG, "Taking id " + id);
        queue.add(new JsonPrimitive(id));
        writeString(ID_QUEUE, queue.toString());
        return id;

    }

    private int dequeueId() {
        JsonArray queue = getQueue();
        int id;
        if (queue == null || queue.size() == 0) {
            id = NO_ID;
        } else {
            // The first element is the oldest entry, because enqueueNextId appends at the end.
            id = queue.get(0).getAsInt();
            JsonArray newQueue = new JsonArray();
            for (int i = 1; i < queue.size(); i++) {
                newQueue.add(queue.get(i));
            }
            writeString(ID_QUEUE, newQueue.toString());
            Log.d(TAG, "Popping id " + id);
        }
        return id;
    }

    private JsonArray getQueue() {
        String queueRaw = getString(ID_QUEUE);
        return TextUtils.isEmpty(queueRaw) ? null : new JsonParser().parse(queueRaw).getAsJsonArray();
    }
}
