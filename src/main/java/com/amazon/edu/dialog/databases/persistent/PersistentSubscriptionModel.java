/*
 * Holds the directed id, status and expiry of a subscription as plain strings in the SUBSCRIPTION
 * store, each with a getter and setter for one key.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

public class PersistentSubscriptionModel extends BasePersistentData {
    private static final String DIRECTED_ID = "DIRECTED_ID";
    private static final String STATUS = "STATUS";
    private static final String EXPIRES = "EXPIRES";

    public PersistentSubscriptionModel(final Context context) {
        super(context, PersistentDataType.SUBSCRIPTION);
    }

    // Text
    public String getDirectedId() {
        return getString(DIRECTED_ID);
    }
    public void setDirectedId(final String directedId) {
        writeString(DIRECTED_ID, directedId);
    }

    public String getStatus() {
        return getString(STATUS);
    }
    public void setStatus(final String status) {
        writeString(STATUS, status);
    }

    /**
     * Expiry is kept as an unparsed string, so any date format or comparison is left to callers.
     */
    public String getExpires() {
        return getString(EXPIRES);
    }
    public void setExpires(final String expires) {
        writeString(EXPIRES, expires);
    }
}
