/*
 * Creates threads named with a fixed prefix and a per-factory counter, so the prefix "io" gives
 * "io#1", then "io#2"; the atomic counter keeps numbers unique across concurrent newThread calls.
 */
package com.amazon.identity.auth.device.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber;
    private final String mName;

    NamedThreadFactory(String name) {
        this.threadNumber = new AtomicInteger(1);
        this.mName = name;
    }

    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, String.format("%s#%d", mName, threadNumber.getAndIncrement()));
    }
}
