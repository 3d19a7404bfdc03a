/*
 * Provides one process-wide PMET logger that turns metric events into logging tasks. The
 * constructor reads PmetLoggerConfiguration once, when the instance is first created. It uses that
 * configuration to build a formatter, and a record logger that writes under a pmet folder in the
 * global storage path. Both are bound into a single task builder with a new Scheduler, so
 * configuration must be set before the first getGlobalInstance call. Each event passed to
 * getLoggerTask is built into a task by that shared builder.
 */
package com.amazon.mls.performance.pmet;

import com.amazon.mls.Event;
import com.amazon.mls.Logger;
import com.amazon.mls.Scheduler;
import com.amazon.mls.Task;
import com.amazon.mls.config.Configuration;
import com.amazon.mls.performance.pmet.formatter.PmetEventFormatter;
import com.amazon.mls.performance.pmet.metrics.PmetMetricEvent;
import com.amazon.mls.performance.pmet.tasks.PmetLoggerTask;
import com.amazon.mls.record.RecordLogger;
import com.amazon.mls.record.sushi.SushiRecordLogger;

import java.io.File;

/**
 *
 * A class that handles publishing metrics as per PMET specification
 *
 */
public final class PmetLogger extends Logger {

    private static final String PMET_LOGGER_NAME = PmetLogger.class.getSimpleName();
    private static final String PMET_DIR_NAME = "pmet";

    private RecordLogger recordLogger;
    private PmetLoggerTask.Builder loggingTaskBuilder;
    private PmetEventFormatter pmetFormatter;

    /**
     * Accessor for the global PMET logger
     *
     * @return the global {@code PmetLogger} instance
     */
    public static PmetLogger getGlobalInstance() {
        return InstanceHolder.PMET_GLOBAL_INSTANCE;
    }

    @Override
    protected Task getLoggerTask(Event mlsEvent) {
        // The cast requires every event given to this logger to be a PmetMetricEvent; any other
        // Event type throws ClassCastException here.
        return loggingTaskBuilder.build((PmetMetricEvent) mlsEvent);
    }

    private PmetLogger(PmetLoggerConfiguration configuration) {
        super(PMET_LOGGER_NAME);

        pmetFormatter = new PmetEventFormatter(configuration);
        recordLogger = new SushiRecordLogger.Builder()
                .withSushiSourceGroup(configuration.getSushiSourceGroup())
                .withLoggerId(PMET_LOGGER_NAME)
                .withParentDir(new File(
                        Configuration.getGlobalInstance().getStoragePath(),
                        PMET_DIR_NAME)).build();

        loggingTaskBuilder = new PmetLoggerTask.Builder()
                .with(recordLogger)
                .with(pmetFormatter)
                .with(new Scheduler());
    }

    /**
     * The JVM initializes this holder only on first access, so the logger is created lazily and
     * once, without explicit locking.
     */
    private static class InstanceHolder {
        private static final PmetLogger PMET_GLOBAL_INSTANCE =
                new PmetLogger(PmetLoggerConfiguration.getGlobalInstance());
    }

}
