/*
 * Posts a runnable to the handler and returns whether the handler queued it.
 */
package com.amazon.identity.auth.device.utils;

import android.os.Handler;

public final class HandlerUtils {

    private HandlerUtils() {
    }

    public static boolean post(final Handler handler, final Runnable runnable) {
        return handler.post(runnable);
    }
}
