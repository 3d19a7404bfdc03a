package com.amazon.mls;

import com.amazon.mls.core.TaskScheduler;

import java.util.concurrent.TimeUnit;

/**
 * Runs tasks after a delay. All schedulers share one {@link TaskScheduler}, so a task is pending
 * at most once whichever scheduler it was given to.
 */
public class Scheduler {

    private static class Holder {
        private static final TaskScheduler TASK_SCHEDULER = new TaskScheduler();
    }

    public void schedule(Task task, long delay, TimeUnit unit) {
        Holder.TASK_SCHEDULER.schedule(task, delay, unit);
    }
}
