package com.amazon.edu.dialog.application.notifications;

import android.os.Bundle;

import java.io.Serializable;

/**
 * A push notification kept to be shown inside the app
 */
public class InAppNotification implements Serializable {

    public int iconResId;
    public String body;
    public String action;
    // A Bundle is not Serializable: it does not travel with the notification
    public transient Bundle actionArgs;
}
