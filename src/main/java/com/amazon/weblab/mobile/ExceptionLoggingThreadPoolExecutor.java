/*
 * Extends a thread pool so that each task ending in an exception is reported as an error metric
 * under the client identifier, with the exception's class name and message. afterExecute finds the
 * failure either in the throwable the pool passes or, for tasks wrapped in a Future, by reading
 * the finished future's result.
 */
package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that logs an error metric for every task that fails.
 */
class ExceptionLoggingThreadPoolExecutor extends ThreadPoolExecutor {
    private final String mClientIdentifier;

    ExceptionLoggingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, String clientIdentifier) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        mClientIdentifier = clientIdentifier;
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        Throwable failure = throwable;
        // Tasks given to submit() are wrapped in a future that catches their exception, so the
        // pool passes null here and the failure must be read back from the future. The isDone
        // check keeps get() from blocking.
        if (failure == null && runnable instanceof Future<?> && ((Future<?>) runnable).isDone()) {
            try {
                ((Future<?>) runnable).get();
            } catch (ExecutionException e) {
                // The cause is the task's own exception, not the ExecutionException wrapper.
                failure = e.getCause();
            } catch (CancellationException e) {
                // a cancelled task did not fail
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the worker thread's interruption is not lost.
                Thread.currentThread().interrupt();
            }
        }
        if (failure != null) {
            MobileWeblabMetricTask.logErrorMetric(MobileWeblabMetricNames.WEBLAB_EXECUTOR_EXCEPTION,
                    failure.getClass().getSimpleName() + ": " + failure.getMessage(), mClientIdentifier);
        }
    }
}
