package com.amazon.mls;

import com.amazon.mls.core.TaskExecutor;

/**
 * Base of the MLS loggers: each event recorded is turned into a {@link Task} by the logger and
 * run in the background.
 */
public abstract class Logger {
    private final String mName;
    private final TaskExecutor mExecutor;

    protected Logger(String name) {
        mName = name;
        mExecutor = new TaskExecutor();
    }

    /**
     * @return the task that logs the event
     */
    protected abstract Task getLoggerTask(Event event);

    /**
     * Records the event in the background.
     */
    public void record(Event event) {
        if (event == null) {
            throw new IllegalArgumentException(mName + " can't record a null event");
        }
        mExecutor.execute(getLoggerTask(event));
    }
}
