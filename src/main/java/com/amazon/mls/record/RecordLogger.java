package com.amazon.mls.record;

/**
 * logRecord only stores records. Nothing is sent until uploadRecords is called.
 */
public interface RecordLogger {

    /**
     * Logs an individual record to an underlying file that will be used to batch records for later
     * upload. That means that the file needs to get new contents added to it, while records exceed
     * preset storing limits.
     * @param record a serialized record to be stored.
     */
    void logRecord(String record);

    /**
     * Uploads all the recorded events.
     */
    void uploadRecords();
}
