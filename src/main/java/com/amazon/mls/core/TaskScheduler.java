package com.amazon.mls.core;

import android.util.Log;

import com.amazon.mls.Task;
import com.amazon.mls.config.Configuration;

import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler which creates a {@link ScheduledThreadPoolExecutor} with the
 * maximum parallelism defined in the {@link Configuration} in order to
 * parallelize the execution of scheduled tasks.
 */
public final class TaskScheduler {

    /**
     * Keepalive of the {@link ScheduledThreadPoolExecutor} used to execute the
     * {@link Task}s.
     */
    private static final int THREAD_KEEPALIVE_MILLIS = 60 * 1000;

    private static final String TAG = TaskScheduler.class.getSimpleName();

    /**
     * {@link ScheduledThreadPoolExecutor} used to execute the {@link Task}s.
     */
    private ScheduledThreadPoolExecutor scheduler;

    /**
     * This set is used to keep track of the {@link Task} ids that are
     * scheduled so that we don't re-schedule {@link Task} that are already
     * scheduled.
     */
    private ConcurrentSkipListSet<String> scheduledTasks;

    /**
     * Main constructor.
     */
    public TaskScheduler() {
        int maxParallelismDegree = Configuration.getGlobalInstance().getMaxParallelismDegree();
        this.scheduler = new ScheduledThreadPoolExecutor(maxParallelismDegree);
        // allowCoreThreadTimeOut(true) throws unless the keep-alive is positive, so the keep-alive
        // is set first.
        scheduler.setKeepAliveTime(THREAD_KEEPALIVE_MILLIS, TimeUnit.MILLISECONDS);
        scheduler.allowCoreThreadTimeOut(true);
        this.scheduledTasks = new ConcurrentSkipListSet<String>();
    }

    /**
     * Schedules the received {@link Task}.
     *
     * @param scheduledTask
     *            {@link Task} to be scheduled
     * @param delay
     *            Delay before the Task should run
     * @param unit
     *            Time unit for the delay
     */
    public void schedule(Task scheduledTask, long delay, TimeUnit unit) {
        try {
            // add returns false while a task with the same id is pending, so a duplicate call is
            // dropped and its delay is ignored.
            if (scheduledTasks.add(scheduledTask.taskId())) {
                scheduler.schedule(new TaskWrapper(scheduledTask), delay, unit);
            }
        } catch (RejectedExecutionException e) {
            // Frees the id so a later call can schedule the task again.
            scheduledTasks.remove(scheduledTask.taskId());
            Log.e(TAG,
                    String.format(Locale.US, "Wasn't able to schedule task with id %s", scheduledTask.taskId()));
        }
    }

    private class TaskWrapper implements Runnable {

        private Task task;

        public TaskWrapper(Task task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Cleared before executeTask, so the task can schedule itself again under the same id
            // while it runs. The id is also freed if executeTask throws.
            scheduledTasks.remove(task.taskId());
            task.executeTask();
        }
    }
}
