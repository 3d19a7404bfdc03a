package com.amazon.mls.record.storage;

import android.util.Log;

import com.amazon.mls.record.RecordFileFormatter;

import java.io.File;

/**
 * An on-demand loader of {@link FileWriter} instances. The resultant {@link FileWriter} writes to
 * a swap file found with the name used at building time. If that file already holds records, the
 * writer appends to it.
 */
public class FileWriterLoader {

    private static final String TAG = FileWriterLoader.class.getSimpleName();

    /**
     * The previous created file.
     */
    private File swapFile;
    /**
     * Decides how existing records are counted when a writer is created.
     */
    private RecordFileFormatter fileFormatter;

    /**
     * Recomputed on every createWriter call.
     */
    private long fileSize;
    private int eventCount;

    private FileWriterLoader(Builder builder) {
        this.swapFile = builder.swapFile;
        this.fileFormatter = builder.fileFormatter;
    }

    /**
     * @return an instance of {@link FileWriter} stands ready to receive serialized records using
     * internal information collected from the previous runs, if any.
     */
    public FileWriter createWriter() {
        // Reads the existing swap file each time, so a new writer continues after earlier runs.
        eventCount = countRecordsInFile();
        // A file with zero counted records, or one the formatter cannot read, is truncated and
        // restarted. Size and count then begin at 0.
        boolean append = eventCount > 0;
        // The existing length already includes the prefix and any earlier delimiters, so the size
        // limit covers the whole file.
        fileSize = append ? swapFile.length() : 0;
        return new FileWriter.Builder()
                .withSupportFile(swapFile)
                .withAppend(append)
                .withEventCount(eventCount)
                .withFileSize(fileSize)
                .withFileFormatter(fileFormatter)
                .build();
    }

    private int countRecordsInFile() {
        // A missing file counts as zero records and is created when the writer opens it.
        return swapFile.exists() ? fileFormatter.countRecordsFor(swapFile) : 0;
    }

    public static class Builder {

        private static final String WRITER_DIR_NAME = "fileWriter";

        private File swapFile;
        private String fileName;
        private File fileWriterDir;
        private RecordFileFormatter fileFormatter;
        private FileOutputStreamWrapper.Builder outputStreamBuilder;

        public FileWriterLoader build() {
            if (fileFormatter == null) {
                throw new IllegalArgumentException("FileFormatter must not be null in order to create a FileWriter!");
            }

            // An empty name counts as missing.
            if (swapFile == null && (fileName == null || fileName.isEmpty())) {
                throw new IllegalArgumentException("FileName must not be null in order to create a FileWriter!");
            }

            // withParentDir must have been called before this point, because createParentDir
            // dereferences the directory.
            if (swapFile == null) {
                createParentDir(fileWriterDir);
                swapFile = new File(fileWriterDir, fileName);
            }

            if (outputStreamBuilder == null) {
                outputStreamBuilder = new FileOutputStreamWrapper.Builder();
            }

            return new FileWriterLoader(this);
        }

        public Builder withFileFormatter(RecordFileFormatter fileFormatter) {
            this.fileFormatter = fileFormatter;
            return this;
        }

        public Builder withFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * Sets the parentDir folder for this file. Internally, a {@link #WRITER_DIR_NAME}
         * is appended to the passed dir to create a within-component path for this {@link FileWriterLoader}
         * instances to work properly.
         *
         * @param parentDir a File for a parentDir of the swap file.
         * @return a reference to this {@link Builder}.
         */
        public Builder withParentDir(File parentDir) {
            // Swap files go one level below the given directory, in the fileWriter subdirectory.
            fileWriterDir = new File(parentDir, WRITER_DIR_NAME);

            return this;
        }

        private void createParentDir(File dir) {
            // A failed mkdirs is only logged. The opening error then comes later, when the writer
            // opens the file.
            if(!dir.exists()) {
                boolean mkdirResult = dir.mkdirs();

                if (!mkdirResult) {
                    Log.e(TAG, "Couldn't create the dir path for the swap file!");
                }
            }
        }
    }
}
