/*
 * Decides for each HTTP attempt whether to retry, and records timing and outcome metrics for it.
 * Each call to checkResponse counts one attempt on this instance and times the wait for the
 * response code. It returns a retry result for retryable codes or I/O failures. Otherwise it
 * records the attempt count, plus a retried-request metric when retryCount is positive, and
 * returns an empty result.
 */
package com.amazon.identity.kcpsdk.auth;

import android.content.Context;

import com.amazon.identity.auth.device.framework.MetricsCollector;
import com.amazon.identity.auth.device.framework.RetryLogic;
import com.amazon.identity.auth.device.utils.ErrorLogger;
import com.amazon.identity.platform.metric.MetricTimer;
import com.amazon.identity.platform.metric.MetricsHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MetricRetryLogic extends RetryLogic {    
    private static final String TAG = MetricRetryLogic.class.getName();

    private ResponseParser responseParser;
    /**
     * Counts calls over the life of the instance and is never reset, so every call on one instance
     * adds to the same count.
     */
    private int attempts = 0;
    private Context mContext;

    public MetricRetryLogic(Context appCtx, ResponseParser responseParser) {
        super();
        this.responseParser = responseParser;
        this.mContext = appCtx;
    }

    @Override
    public RetryLogic.RetryResult checkResponse(HttpURLConnection conn, int retryCount, MetricsCollector collector) {
        ++attempts;
        final URL url = conn.getURL();
        try {
            // The timer starts before getResponseCode, so its recorded time covers the wait for
            // the server's reply.
            final MetricTimer timer = collector.createTimer(MetricsHelper.getTimerName(url));
            final int httpCode = conn.getResponseCode();
            timer.recordTime();
            // The name is set after timing so it can carry the response code and any error message
            // the parser reads from the connection.
            timer.setName(MetricsHelper.getResponseCodeMetricName(url, httpCode, responseParser != null ? responseParser.readErrorMessage(conn) : null));
            timer.stop();
            if (shouldRetry(httpCode)) {
                ErrorLogger.warn(TAG, "Got response code %d. Retrying", httpCode);
                return new RetryLogic.RetryResult(RetryLogic.RetryErrorMessageFromServerSide.ServerInternalError);
            }
            
        } catch (IOException e) {
            if (!MetricsHelper.isNetworkAvailable(mContext)) {
                // Failures while the device is offline are not counted: a first call failing
                // offline brings the count back to 0, and a following success records 1.
                --attempts;
            }
            ErrorLogger.warn(TAG, "IOException : ", e);
            
            {
                final String name = MetricsHelper.getNetworkErrorMetricName(url);
                ErrorLogger.logMetric(TAG, collector, name, name);
            }
            
            {
                final String name = MetricsHelper.getExceptionMetricName(url, e, mContext);
                ErrorLogger.logMetric(TAG, collector, name, name);
            }
            return new RetryLogic.RetryResult(e);
        }
        
        {            
            // Reached only when no retry is requested, so the count is recorded only for a
            // non-retried outcome.
            RetryLogic.recordAttempts(attempts, url, collector);
        }        
        
        {
            if (retryCount > 0) {
                final String name = MetricsHelper.getRetriedRequestMetricName(url);
                ErrorLogger.logMetric(TAG, collector, name, name);
            }
        }
        
        return new RetryLogic.RetryResult();
    }
}
