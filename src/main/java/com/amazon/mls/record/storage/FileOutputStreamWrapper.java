/*
 * Owns a FileOutputStream on one file, opened in the constructor, and turns each IO failure into a
 * log entry instead of an exception. If opening fails, the stream stays null, so later writes and
 * the close do nothing, while closeAndGetSupportFile still returns the file. FileWriter writes
 * encoded records through it and calls closeAndGetSupportFile to finish the file.
 */
package com.amazon.mls.record.storage;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wraps an internal {@link FileOutputStream} to issue IO calls while also handling basic management
 * (opening, closing the FOS etc).
 */
class FileOutputStreamWrapper {
    private static final String TAG = FileOutputStreamWrapper.class.getSimpleName();
    private FileOutputStream outputStream;
    private File supportFile;

    private FileOutputStreamWrapper(Builder builder) {
        supportFile = builder.file;
        try {
            // With append false, the builder default, an existing file is truncated; with true,
            // bytes go after its current end.
            outputStream = new FileOutputStream(supportFile, builder.append);
        } catch (IOException e) {
            Log.e(TAG, String.format("Couldn't open a FileOutputStream for %s", supportFile.getAbsolutePath()), e);
        }
    }

    public void write(byte[] bytes) {
        if (outputStream != null) {
            try {
                outputStream.write(bytes);
            } catch (IOException e) {
                Log.e(TAG, String.format("Couldn't write to FileOutputStream for %s", supportFile.getAbsolutePath()), e);
            }
        }
    }

    private void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, String.format("Can't close FileOutputStream for %s", supportFile.getAbsolutePath()), e);
            }
        }
    }

    public File closeAndGetSupportFile() {
        close();
        return supportFile;
    }

    public static class Builder {
        private File file;
        private boolean append = false;

        /**
         * Only the file is checked: build throws IllegalArgumentException when withFile was never
         * called or was given null.
         */
        public FileOutputStreamWrapper build() {
            if (file == null) {
                throw new IllegalArgumentException("Can't build a FileOutputStreamWrapper with null file");
            }

            return new FileOutputStreamWrapper(this);
        }

        Builder withFile(File file) {
            this.file = file;
            return this;
        }

        Builder withAppend(boolean append) {
            this.append = append;
            return this;
        }
    }
}
