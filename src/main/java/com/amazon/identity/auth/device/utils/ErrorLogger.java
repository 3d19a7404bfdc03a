/*
 * Static front for android.util.Log. debug and warn format their text with String.format in
 * Locale.US. The other methods log their message unchanged, and logMetric also adds one to a
 * counter.
 */
package com.amazon.identity.auth.device.utils;

import android.util.Log;

import com.amazon.identity.auth.device.framework.MetricsCollector;

import java.util.IllegalFormatException;
import java.util.Locale;

public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void debug(final String tag, final String format, final Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void info(final String tag, final String message) {
        Log.i(tag, message);
    }

    // A Throwable given as the last argument is logged with its stack trace.
    public static void warn(final String tag, final String format, final Object... args) {
        // Example: warn(tag, "failed %s", url, e) logs "failed <url>" with e's stack trace,
        // because String.format ignores the extra Throwable argument.
        final Object last = args.length > 0 ? args[args.length - 1] : null;
        Log.w(tag, format(format, args), last instanceof Throwable ? (Throwable) last : null);
    }

    public static void error(final String tag, final String message) {
        Log.e(tag, message);
    }

    public static void error(final String tag, final String message, final Throwable t) {
        Log.e(tag, message, t);
    }

    public static void log(final String tag, final String message, final Throwable t) {
        Log.w(tag, message, t);
    }

    public static void logError(final String tag) {
        Log.e(tag, "Request failed");
    }

    public static void logError(final String tag, final String message, final Throwable t) {
        Log.e(tag, message, t);
    }

    // Logs the message and counts the metric once.
    public static void logMetric(final String tag, final MetricsCollector collector, final String message,
            final String metricName) {
        Log.i(tag, message);
        // With a null collector the message is still logged and only the counter is skipped.
        if (collector != null) {
            collector.incrementCounter(metricName, 1);
        }
    }

    private static String format(final String format, final Object... args) {
        // With no arguments the text is used as is, so a literal '%' in a plain message cannot
        // throw.
        if (args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps numbers formatted the same whatever the device's locale.
            return String.format(Locale.US, format, args);
        } catch (final IllegalFormatException e) {
            // A mismatched format, such as "%d" given a string, logs the raw format text instead
            // of throwing from a log call.
            return format;
        }
    }
}
