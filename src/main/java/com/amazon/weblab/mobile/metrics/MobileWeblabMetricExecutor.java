package com.amazon.weblab.mobile.metrics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * All metric-related tasks should be submitted to this executor rather than creating new
 * executor services.
 */
public class MobileWeblabMetricExecutor {
    private static final int CORE_POOL_SIZE = 0;
    private static final int MAX_POOL_SIZE = 4;
    /**
     * This is read as milliseconds, so an idle worker ends after 5 seconds.
     */
    private static final int THREAD_ALIVE_TIME = 5000;
    /**
     * The executor service for metrics related operations
     */
    private ExecutorService executorService;

    private MobileWeblabMetricExecutor() {
        // With core size 0 and an unbounded queue, extra tasks wait in the queue instead of adding
        // threads. Tasks therefore run one at a time on a single worker, in submission order.
        executorService = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                THREAD_ALIVE_TIME,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Lazy holder for the single shared instance.
     */
    private static class ExecutorHolder {
        private static final MobileWeblabMetricExecutor INSTANCE =
                new MobileWeblabMetricExecutor();
    }

    /**
     * Singleton accessor
     * @return The instance of the executor dedicated to metrics.
     */
    public static MobileWeblabMetricExecutor getInstance() {
        return ExecutorHolder.INSTANCE;
    }

    /**
     * Returns the executor service.
     * @return The executor service used to process async metrics logging tasks
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }
}
