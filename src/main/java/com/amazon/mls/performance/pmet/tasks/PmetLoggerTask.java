/*
 * Task that writes one PmetMetricEvent's counters to a RecordLogger and then arranges their
 * upload. executeTask turns each Counter into a formatted object through the PmetEventFormatter
 * and logs its string form as one record. It then schedules a PmetUploadTask on the Scheduler for
 * the same logger, delayed by the global configuration's upload frequency in seconds. The Builder
 * collects the logger, formatter and scheduler first and takes the event in build.
 */
package com.amazon.mls.performance.pmet.tasks;

import android.util.Log;

import com.amazon.mls.Scheduler;
import com.amazon.mls.Task;
import com.amazon.mls.performance.pmet.PmetLoggerConfiguration;
import com.amazon.mls.performance.pmet.formatter.PmetEventFormatter;
import com.amazon.mls.performance.pmet.metrics.Counter;
import com.amazon.mls.performance.pmet.metrics.PmetMetricEvent;
import com.amazon.mls.record.RecordLogger;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * A {@link Task} to log the {@link Counter}s on the given {@link PmetMetricEvent}
 * asynchronously.
 */
public final class PmetLoggerTask extends Task {
    private static final String PMET_LOGGER_TASK_ID = PmetLoggerTask.class.getSimpleName();

    private RecordLogger recordLogger;
    private PmetEventFormatter pmetFormatter;
    private PmetMetricEvent metricEvent;
    private Scheduler scheduler;

    private PmetLoggerTask(Builder builder) {
        this.recordLogger = builder.recordLogger;
        this.pmetFormatter = builder.pmetFormatter;
        this.metricEvent = builder.metricEvent;
        this.scheduler = builder.scheduler;
    }

    @Override
    public void executeTask() {
        try {
            for(Counter counter : metricEvent.getCounters()) {
                // Records are logged in the event's counter order, one record per counter.
                recordLogger.logRecord(pmetFormatter.formatEvent(counter).toString());
            }
            // Runs after the loop even when the event has no counters, so each run that formats
            // without error schedules one delayed upload.
            scheduler.schedule(new PmetUploadTask
                    .Builder()
                    .with(recordLogger)
                    .build(), PmetLoggerConfiguration.getGlobalInstance().getUploadFrequencySeconds(), TimeUnit.SECONDS);
        } catch (JSONException e) {
            // When formatting fails, counters logged before it stay in the logger, the remaining
            // ones are dropped and no upload is scheduled.
            Log.wtf(PMET_LOGGER_TASK_ID, "Wasn't able to format event", e);
        }
    }

    @Override
    public String taskId() {
        return PMET_LOGGER_TASK_ID;
    }

    public static class Builder {
        private RecordLogger recordLogger;
        private PmetEventFormatter pmetFormatter;
        private Scheduler scheduler;
        private PmetMetricEvent metricEvent;

        public Builder with(RecordLogger recordLogger) {
            this.recordLogger = recordLogger;
            return this;
        }

        public Builder with(PmetEventFormatter pmetFormatter) {
            this.pmetFormatter = pmetFormatter;
            return this;
        }

        public Builder with(Scheduler scheduler) {
            this.scheduler = scheduler;
            return this;
        }

        /**
         * build checks nothing, so all three with calls must come before it.
         */
        public PmetLoggerTask build(PmetMetricEvent metricEvent) {
            this.metricEvent = metricEvent;
            return new PmetLoggerTask(this);
        }
    }
}
