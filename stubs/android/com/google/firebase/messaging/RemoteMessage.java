// Stand-in for Firebase's RemoteMessage: a push message with a data map and an optional notification.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class RemoteMessage {

    private final String mMessageId = UUID.randomUUID().toString();
    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        mData = Collections.unmodifiableMap(data);
        mNotification = notification;
    }

    public String getMessageId() {
        return mMessageId;
    }

    /** The sender; the local push service names none. */
    public String getFrom() {
        return null;
    }

    public String getTo() {
        return null;
    }

    public String getMessageType() {
        return null;
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;
        private final String mClickAction;

        public Notification(String body, String clickAction) {
            mBody = body;
            mClickAction = clickAction;
        }

        public String getBody() {
            return mBody;
        }

        public String getClickAction() {
            return mClickAction;
        }
    }
}
