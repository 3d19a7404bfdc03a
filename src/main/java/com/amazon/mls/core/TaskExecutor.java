package com.amazon.mls.core;

import com.amazon.mls.Task;
import com.amazon.mls.config.Configuration;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * TaskExecutor which creates a {@link ThreadPoolExecutor} with the maximum parallelism defined in the
 * {@link Configuration} in order to parallelize the execution of tasks.
 */
public final class TaskExecutor {

    /**
     * Keepalive of the {@link ThreadPoolExecutor} used to execute the {@link Task}s.
     */
    private static final int THREAD_KEEPALIVE_MILLIS = 60 * 1000;

    /**
     * {@link ThreadPoolExecutor} used to execute the {@link Task}s.
     */
    private ThreadPoolExecutor workerPool;

    /**
     * Main constructor.
     */
    public TaskExecutor() {
        // Must be at least 1, since ThreadPoolExecutor rejects a pool size of zero or less.
        int maxParallelismDegree = Configuration.getGlobalInstance().getMaxParallelismDegree();
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // this size and extra tasks wait in the queue.
        this.workerPool = new ThreadPoolExecutor(maxParallelismDegree, maxParallelismDegree, THREAD_KEEPALIVE_MILLIS, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Lets even core threads exit after 60 s idle.
        workerPool.allowCoreThreadTimeOut(true);
    }

    /**
     * Executes the received  {@link Task}.
     *
     * @param loggerTask
     *         Task to execute
     */
    public void execute(Task loggerTask) {
        workerPool.execute(loggerTask);
    }
}
