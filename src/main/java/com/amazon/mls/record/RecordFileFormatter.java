package com.amazon.mls.record;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Defines how to create the content of a file to be sequentially filled with serialized records.
 */
public interface RecordFileFormatter {

    /**
     * Returns the maximum size a swap file should have, that is, whenever a file size reaches this
     * value, it should be moved to the upload storage,
     * @return the maximum size of a swap file, in bytes.
     */
    long getMaxFileSizeBytes();

    /**
     * Returns the maximum number of records a file can store,
     * @return the max number of records a file can hold.
     */
    int getMaxRecordCount();

    /**
     * Formats a single serialized record before adding it to the storage file, this formatting
     * should be valid within a complete document (not part of a record). For instance, JSON uses a
     * "," to separate records, so if you are to add a new record to a file which already holds one
     * or more previous records, you may want to prepend the current record with the character,
     * otherwise you will end up with an invalid file (JSON document not closed).
     * @param currentRecord this is a single serialized record to be formatted to fit into the store
     *                      file for this formatter format.
     * @return the formatted record, ready to be stored in the file maintained by this formatter,
     * valid within a complete document.
     */
    String formatRecord(String currentRecord);

    /**
     * Returns the file prefix, or header, when creating a new swap file. For instance, in JSON,
     * files always start with "[", so that value would define a prefix for valid files of this
     * format.
     * @return a prefix for valid files for this formatter.
     */
    String getFilePrefix();

    /**
     * Returns the file suffix, or footer's value, used to close a valid file. In JSON, the value is
     * "]", this is added after the last stored record, thus switching the file state from
     * "under filling" to "valid document" (from now on in the context of this formatter).
     * @return the value used to close a record.
     */
    String getFileSuffix();

    /**
     * Get the {@link Charset} used to write the file.
     * @return the {@link Charset} used to write the file.
     */
    Charset getCharset();

    /**
     * Returns the records delimiter for this formatter valid records. In JSON, the value is a ","
     * used to separate valid JSON records by this delimiter, then wrapping the whole content inside
     * a pair of "[" and "]".
     * @return the delimiter for separating file's records.
     */
    String getRecordDelimiter();

    /**
     * Returns the count of records serialized on the given File, should return a value that
     * represents how many records were stored in the given file, considering the format of this
     * formatter.
     * @param file a File where some previous records were stored prior to the current writing time.
     * @return the count of records serialized on the given File, may return 0 if the file is
     * unable to be opened or on any error.
     */
    int countRecordsFor(File file);
}
