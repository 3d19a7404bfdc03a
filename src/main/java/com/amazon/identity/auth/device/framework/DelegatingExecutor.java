/*
 * Adapts an ExecutorService to the plain Executor interface by handing each command to it, with
 * nothing added.
 */
package com.amazon.identity.auth.device.framework;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class DelegatingExecutor implements Executor {
    private final ExecutorService mDelegate;

    public DelegatingExecutor(final ExecutorService delegate) {
        mDelegate = delegate;
    }

    @Override
    public void execute(final Runnable command) {
        mDelegate.execute(command);
    }
}
