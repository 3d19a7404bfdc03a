/*
 * Hands all background work to one shared NamedExecutor named "MAPBackground", built when the
 * class loads.
 */
package com.amazon.identity.auth.device.utils;

import java.util.concurrent.Executor;

public final class ThreadUtils {
    private static final Executor BACKGROUND = new NamedExecutor("MAPBackground");

    private ThreadUtils() {
    }

    public static void runInBackground(final Runnable runnable) {
        BACKGROUND.execute(runnable);
    }
}
