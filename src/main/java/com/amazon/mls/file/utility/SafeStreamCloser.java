/*
 * Closes any Closeable, returning at once on null and logging an IOException as a warning instead
 * of passing it on.
 */
package com.amazon.mls.file.utility;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams that may be null, without throwing.
 */
public final class SafeStreamCloser {
    private static final String TAG = SafeStreamCloser.class.getSimpleName();

    private SafeStreamCloser() {
    }

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "Failed to close a stream", e);
        }
    }
}
