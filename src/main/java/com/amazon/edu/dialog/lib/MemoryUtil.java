/*
 * Logs, at debug level, the heap in use (total minus free) and the heap limit, both in KB.
 */
package com.amazon.edu.dialog.lib;

import android.util.Log;

public class MemoryUtil {

    private static final String TAG = "MemoryUtil";

    public static void logCurrentMemoryFootprint() {
        Runtime runtime = Runtime.getRuntime();
        long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        Log.d(TAG, "Memory used: " + usedKb + "KB of " + runtime.maxMemory() / 1024 + "KB max");
    }
}
