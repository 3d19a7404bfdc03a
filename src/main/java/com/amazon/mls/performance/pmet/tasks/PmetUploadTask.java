/*
 * Task that, when run, tells the RecordLogger taken from its builder to upload its stored records;
 * PmetLoggerTask schedules one after each logging pass.
 */
package com.amazon.mls.performance.pmet.tasks;

import com.amazon.mls.Task;
import com.amazon.mls.record.RecordLogger;

/**
 * A {@link Task} that asks the given {@link RecordLogger} to upload its logged records.
 */
public class PmetUploadTask extends Task {
    private static final String PMET_UPLOAD_TASK_ID = PmetUploadTask.class.getSimpleName();

    private RecordLogger recordLogger;

    public PmetUploadTask(Builder builder) {
        this.recordLogger = builder.recordLogger;
    }

    @Override
    public void executeTask() {
        recordLogger.uploadRecords();
    }

    @Override
    public String taskId() {
        // Every upload task shares this id, the class's simple name.
        return PMET_UPLOAD_TASK_ID;
    }

    public static class Builder {
        private RecordLogger recordLogger;

        public Builder with(RecordLogger recordLogger) {
            this.recordLogger = recordLogger;
            return this;
        }

        public PmetUploadTask build() {
            return new PmetUploadTask(this);
        }
    }

}
