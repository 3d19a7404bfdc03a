package com.amazon.mls.record.sushi;

import android.util.Log;

import com.amazon.mls.file.utility.SafeStreamCloser;
import com.amazon.mls.record.RecordFileFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Files holding a JSON array of records, one record a line: "[" rec ",\n" rec ... "]". Records are
 * single-line JSON documents and the prefix comes with the first one, so the records of a swap
 * file are counted by its lines.
 */
class JsonArrayFileFormatter implements RecordFileFormatter {
    private static final String TAG = JsonArrayFileFormatter.class.getSimpleName();
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final long MAX_FILE_SIZE_BYTES = 128 * 1024;
    private static final int MAX_RECORD_COUNT = 500;

    @Override
    public long getMaxFileSizeBytes() {
        return MAX_FILE_SIZE_BYTES;
    }

    @Override
    public int getMaxRecordCount() {
        return MAX_RECORD_COUNT;
    }

    @Override
    public String formatRecord(String currentRecord) {
        // a line break inside a record would break the line count
        return currentRecord.replace("\n", " ");
    }

    @Override
    public String getFilePrefix() {
        return "[";
    }

    @Override
    public String getFileSuffix() {
        return "]";
    }

    @Override
    public Charset getCharset() {
        return UTF_8;
    }

    @Override
    public String getRecordDelimiter() {
        return ",\n";
    }

    @Override
    public int countRecordsFor(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
            int count = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    count++;
                }
            }
            return count;
        } catch (IOException e) {
            Log.e(TAG, "Can't count the records of " + file, e);
            return 0;
        } finally {
            SafeStreamCloser.close(reader);
        }
    }
}
