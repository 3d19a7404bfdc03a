/*
 * Logs a message at info level through android.util.Log.
 */
package com.amazon.identity.auth.device.utils;

import android.util.Log;

public final class MAPLog {

    private MAPLog() {
    }

    public static void i(final String tag, final String message) {
        Log.i(tag, message);
    }
}
