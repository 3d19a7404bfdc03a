package com.amazon.mls.record.storage;

import com.amazon.mls.record.RecordFileFormatter;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Writes to an open FileOutputStream, with {@link RecordFileFormatter}-established format.
 */
public class FileWriter {

    private RecordFileFormatter fileFormatter;
    private FileOutputStreamWrapper outputStream;
    /**
     * Counts records written, including any already in an appended file. It decides whether the
     * next record gets the file prefix or the delimiter.
     */
    private int eventCount;
    /**
     * Counted in encoded bytes, not characters, so multi-byte characters count more than once.
     */
    private long fileSizeBytes;

    private FileWriter(Builder builder) {
        this.fileFormatter = builder.fileFormatter;
        this.outputStream = builder.outputStream;
        this.eventCount = builder.eventCount;
        this.fileSizeBytes = builder.fileSizeBytes;
    }

    /**
     * Writes a new record to the current open session of this {@link FileWriter} instance. At this
     * stage the record gets prefixed with the file prefix or the record delimiter of the
     * {@link RecordFileFormatter} in charge of this file.
     * @param record the String representation, or serialized form for a record. This gets formatted
     *               for this specific file format and then appended to it to be later uploaded.
     */
    public void write(String record) {
        // The prefix is chosen before eventCount is incremented. This is how only the first record
        // gets the file prefix.
        String formattedRecord = getPrefixedRecord(record);
        writeEncoded(formattedRecord);
        eventCount++;
    }

    /**
     * Callers are expected to check this before write, since write itself enforces no limits.
     */
    public boolean hasRoomFor(String record) {
        return !maxEventCountReached() && !exceedsMaxFileSize(record);
    }

    public boolean isEmpty() {
        return this.eventCount == 0;
    }

    /**
     * Completes this file to make it an upload candidate, that is, it writes the file suffix and
     * closes the file, ending the appending of serialized records to it.
     *
     * @return a {@link File} representing the upload candidate (previously swap file), closed.
     */
    public File completeFile() {
        // The suffix is written without a room check. hasRoomFor already reserves space for it.
        writeEncoded(fileFormatter.getFileSuffix());
        return outputStream.closeAndGetSupportFile();
    }

    private String getPrefixedRecord(String record) {
        String prefix;

        if (isEmpty()) {
            prefix = fileFormatter.getFilePrefix();
        } else {
            prefix = fileFormatter.getRecordDelimiter();
        }

        return prefix + record;
    }

    private void writeEncoded(String content) {
        byte[] encodedContent = content.getBytes(fileFormatter.getCharset());
        outputStream.write(encodedContent);
        fileSizeBytes += encodedContent.length;
    }

    private boolean maxEventCountReached() {
        // Uses >=, so a file holding exactly the maximum number of records rejects the next one.
        return eventCount >= fileFormatter.getMaxRecordCount();
    }

    /**
     * Reserves room for the suffix so the completed file stays within the limit. Example: limit
     * 100, size 90, delimiter ",", record "abc" and suffix "]" give 90+4+1=95, so it fits. A
     * 10-byte record gives 90+11+1=102 and is rejected.
     */
    private boolean exceedsMaxFileSize(String record) {
        String prefixedRecord = getPrefixedRecord(record);
        Charset charset = fileFormatter.getCharset();

        long extraLength = prefixedRecord.getBytes(charset).length;
        extraLength += fileFormatter.getFileSuffix().getBytes(charset).length;

        return fileSizeBytes + extraLength > fileFormatter.getMaxFileSizeBytes();
    }

    static class Builder {

        private File supportFile;
        private boolean append;
        private FileOutputStreamWrapper outputStream;
        private int eventCount;
        private long fileSizeBytes;
        private RecordFileFormatter fileFormatter;

        FileWriter build() {
            if(supportFile == null) {
                throw new IllegalArgumentException("Support file can't be null when creating a FileWriter!");
            }
            if(fileFormatter == null) {
                throw new IllegalArgumentException("FileFormatter can't be null when creating a FileWriter!");
            }
            // A supplied stream is used as is, and the support file and append flag are then not
            // used to open it.
            if(outputStream == null) {
                outputStream = new FileOutputStreamWrapper.Builder()
                        .withFile(supportFile)
                        .withAppend(append)
                        .build();
            }
            return new FileWriter(this);
        }

        Builder withSupportFile(File supportFile) {
            this.supportFile = supportFile;
            return this;
        }

        Builder withAppend(boolean append) {
            this.append = append;
            return this;
        }

        Builder withOutputStream(FileOutputStreamWrapper outputStream) {
            this.outputStream = outputStream;
            return this;
        }

        Builder withEventCount(int eventCount) {
            this.eventCount = eventCount;
            return this;
        }

        Builder withFileSize(long fileSize) {
            this.fileSizeBytes = fileSize;
            return this;
        }

        Builder withFileFormatter(RecordFileFormatter fileFormatter) {
            this.fileFormatter = fileFormatter;
            return this;
        }
    }
}
