package com.amazon.identity.auth.device.framework;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

// Decides, after each attempt of a request, whether it is tried again.
public abstract class RetryLogic {
    public static final int MAX_ATTEMPTS = 3;

    public enum RetryErrorMessageFromServerSide {
        ServerInternalError
    }

    // The outcome of one attempt: fine, a network failure, or a server error worth another attempt.
    public static class RetryResult {
        private final IOException mException;
        private final RetryErrorMessageFromServerSide mServerError;

        public RetryResult() {
            this(null, null);
        }

        public RetryResult(final IOException exception) {
            this(exception, null);
        }

        public RetryResult(final RetryErrorMessageFromServerSide serverError) {
            this(null, serverError);
        }

        private RetryResult(final IOException exception, final RetryErrorMessageFromServerSide serverError) {
            mException = exception;
            mServerError = serverError;
        }

        public IOException getException() {
            return mException;
        }

        public RetryErrorMessageFromServerSide getServerError() {
            return mServerError;
        }
    }

    public abstract RetryResult checkResponse(HttpURLConnection connection, int retryCount, MetricsCollector collector);

    // Server errors (5xx) are worth another attempt.
    public boolean shouldRetry(final int httpCode) {
        return httpCode >= 500 && httpCode < 600;
    }

    public static void recordAttempts(final int attempts, final URL url, final MetricsCollector collector) {
        collector.incrementCounter("Attempts:" + url.getHost() + url.getPath(), attempts);
    }
}
