/*
 * Buffers records in a swap file that has size and count limits, and hands each completed file to
 * a file logger that owns storing and uploading it. logRecord and uploadRecords share the current
 * writer under this object's lock. Completing a swap file hands it to the file logger, deletes it
 * and starts a fresh writer. The builder checks its arguments and builds the endpoint from the
 * configured upload host and the source group path. It shares one JSON-array formatter between the
 * writer loader and this logger.
 */
package com.amazon.mls.record.sushi;

import android.util.Log;

import com.amazon.mls.config.Configuration;
import com.amazon.mls.file.FileLogger;
import com.amazon.mls.file.FileLoggerImpl;
import com.amazon.mls.record.RecordFileFormatter;
import com.amazon.mls.record.RecordLogger;
import com.amazon.mls.record.storage.FileWriter;
import com.amazon.mls.record.storage.FileWriterLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Logs records into a swap file of JSON records; a full swap file is handed to a {@link FileLogger}
 * that keeps it gzipped until it is uploaded to the Sushi source group at
 * https://&lt;upload host&gt;&lt;source group&gt;.
 */
public class SushiRecordLogger implements RecordLogger {
    private static final String TAG = SushiRecordLogger.class.getSimpleName();

    private final RecordFileFormatter mFormatter;
    private final FileWriterLoader mWriterLoader;
    private final FileLogger mFileLogger;
    /**
     * Not final because a new writer replaces it each time a swap file is completed; it is read
     * and replaced only under this object's lock.
     */
    private FileWriter mWriter;

    private SushiRecordLogger(RecordFileFormatter formatter, FileWriterLoader writerLoader, FileLogger fileLogger) {
        mFormatter = formatter;
        mWriterLoader = writerLoader;
        mFileLogger = fileLogger;
        // A writer exists from construction on, so the methods below never see a null one.
        mWriter = writerLoader.createWriter();
    }

    @Override
    public synchronized void logRecord(String record) {
        // The record is formatted before the room check, so the check measures what will actually
        // be written.
        String formatted = mFormatter.formatRecord(record);
        // A record that does not fit closes the current file first, but only if the file holds
        // something, since completing an empty one would gain no room.
        if (!mWriter.hasRoomFor(formatted) && !mWriter.isEmpty()) {
            completeSwapFile();
        }
        // This is checked again against the fresh writer. If even an empty file can't hold the
        // record, no file will, so it is dropped rather than retried.
        if (!mWriter.hasRoomFor(formatted)) {
            Log.e(TAG, "Record too large for a file, dropped");
            return;
        }
        mWriter.write(formatted);
    }

    @Override
    public void uploadRecords() {
        // Only the swap-file handover is locked; uploadFiles runs outside the lock, so logRecord
        // callers don't wait on it.
        synchronized (this) {
            if (!mWriter.isEmpty()) {
                completeSwapFile();
            }
        }
        mFileLogger.uploadFiles();
    }

    // The file logger keeps a copy: the swap file is deleted so its records are not sent twice.
    private void completeSwapFile() {
        File completed = mWriter.completeFile();
        mFileLogger.addFile(completed);
        if (!completed.delete()) {
            Log.e(TAG, "Can't delete the swap file " + completed);
        }
        // The next records go to a fresh swap file.
        mWriter = mWriterLoader.createWriter();
    }

    public static class Builder {
        private String mSourceGroup;
        private String mLoggerId;
        private File mParentDir;

        public Builder withSushiSourceGroup(String sourceGroup) {
            mSourceGroup = sourceGroup;
            return this;
        }

        public Builder withLoggerId(String loggerId) {
            mLoggerId = loggerId;
            return this;
        }

        public Builder withParentDir(File parentDir) {
            mParentDir = parentDir;
            return this;
        }

        public SushiRecordLogger build() {
            // The source group is appended right after the host name, so it must start with "/" or
            // it would run into the host.
            if (mSourceGroup == null || !mSourceGroup.startsWith("/")) {
                throw new IllegalArgumentException("The source group must be a path");
            }
            if (mLoggerId == null || mLoggerId.isEmpty()) {
                throw new IllegalArgumentException("The logger id can't be null nor empty");
            }
            if (mParentDir == null) {
                throw new IllegalArgumentException("The parent dir can't be null");
            }
            URL endpoint;
            try {
                // The host is read from the global configuration once, at build time; later
                // configuration changes don't reach this logger.
                endpoint = new URL("https://" + Configuration.getGlobalInstance().getUploadHost() + mSourceGroup);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad upload endpoint", e);
            }
            RecordFileFormatter formatter = new JsonArrayFileFormatter();
            FileWriterLoader writerLoader = new FileWriterLoader.Builder()
                    .withFileFormatter(formatter)
                    .withFileName(mLoggerId)
                    .withParentDir(mParentDir)
                    .build();
            FileLogger fileLogger = new FileLoggerImpl.Builder()
                    .withEndpointUrl(endpoint)
                    .withConnectionDecorator(new SushiConnectionDecorator())
                    .withParentDir(mParentDir)
                    .build();
            return new SushiRecordLogger(formatter, writerLoader, fileLogger);
        }
    }
}
