/*
 * Runs tasks on a cached thread pool whose threads get names from NamedThreadFactory, wrapped in a
 * DelegatingExecutor, and execute simply forwards each command to that wrapper.
 */
package com.amazon.identity.auth.device.utils;

import com.amazon.identity.auth.device.framework.DelegatingExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NamedExecutor implements Executor {

    private final Executor delegate;

    public NamedExecutor(final String name) {
        delegate = new DelegatingExecutor(
                Executors.newCachedThreadPool(
                        new NamedThreadFactory(name)
                )
        );
    }

    public void execute(final Runnable command) {
        delegate.execute(command);
    }
}
