/*
 * Keeps one access token string and one long timestamp in the ACCESS_TOKEN preferences file, read
 * and written through the cached helpers of the base class.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

public class AccessTokenCache extends BasePersistentData {

    private static final String TOKEN = "ACCESS_TOKEN";
    private static final String TIMESTAMP = "TIMESTAMP";

    public AccessTokenCache(Context context) {
        super(context, PersistentDataType.ACCESS_TOKEN);
    }

    public void setAccessToken(String token) {
        writeString(TOKEN, token);
    }

    public String getAccessToken() {
        return getString(TOKEN);
    }

    public void setTimestamp(long timestamp) {
        writeLong(TIMESTAMP, timestamp);
    }

    /**
     * Returns -1 when no timestamp has been stored yet or after clear.
     */
    public long getTimestamp() {
        return getLong(TIMESTAMP);
    }
}
