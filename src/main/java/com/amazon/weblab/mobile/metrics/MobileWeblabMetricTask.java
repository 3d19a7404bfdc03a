package com.amazon.weblab.mobile.metrics;

import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Encompasses logic related to logging metrics.
 */
public class MobileWeblabMetricTask {
    /**
     * Increments a periodic metric, suffixed with the DCM interval treatment.
     *
     * @param metricName The name of the metric
     * @param count The value to increment by
     */
    public static void incrementPeriodicMetric(final String metricName, final String clientIdentifier, final double count) {
        // The periodic event is looked up under the plain metric name, but the counter inside it
        // gets the treatment appended. This runs on the caller's thread, not on the metrics
        // executor.
        IMobileWeblabMetric metric = MobileWeblabMetricsUtil.getPeriodicMobileWeblabMetric(clientIdentifier, metricName);
        // The treatment is read on every call, so a different treatment adds a differently named
        // counter to the same tracked event.
        String dcmIntervalTreatment = PlatformWeblabsGlobalState.getWeblabTreatment(PlatformWeblabs.DCM_INTERVAL).getTreatment();
        metric.increment(metricName + dcmIntervalTreatment, count);
    }

    /**
     * Logs a counter metric with a count of 1
     * @param metricName The name of the metric
     */
    public static Future<Void> logMetric(final String metricName, final String clientIdentifier) {
        Future<Void> future;
        // These metrics are suffixed with the DCM interval treatment
        if ("WeblabClientBaseGetWeblabSuccess_".equals(metricName) || "WeblabBaseRecordTriggerOverriden_".equals(metricName)) {
            // The treatment is read on the caller's thread when the task is submitted, not when it
            // runs.
            String dcmIntervalTreatment = PlatformWeblabsGlobalState.getWeblabTreatment(PlatformWeblabs.DCM_INTERVAL).getTreatment();
            future = logMetric(metricName + dcmIntervalTreatment, clientIdentifier, 1);
        } else {
            future = logMetric(metricName, clientIdentifier, 1);
        }
        return future;
    }

    /**
     * Logs a counter metric
     *
     * @param metricName The name of the metric
     * @param count The metric count
     */
    public static Future<Void> logMetric(final String metricName, final String clientIdentifier, final int count) {
        // Each task builds and records a fresh event. An exception thrown inside call is kept in
        // the returned Future rather than thrown to the caller.
        return MobileWeblabMetricExecutor.getInstance().getExecutorService().submit(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        IMobileWeblabMetric metric = MobileWeblabMetricsUtil.createMobileWeblabMetric(clientIdentifier);
                        metric.log(metricName, count);
                        MobileWeblabMetricsUtil.recordMobileWeblabMetric(metric);
                        return null;
                    }
                }
        );
    }

    /**
     * Logs metrics to MLS
     *
     * @param metricName The name of the metric
     * @param metricValue The value associated to the metric
     */
    public static Future<Void> logMlsMetric(final String metricName, final String clientId, final long metricValue) {
        return MobileWeblabMetricExecutor.getInstance().getExecutorService().submit(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The client id has no effect, because all clients share one MLS logger.
                        MlsMetricsUtil mlsUtil = MlsMetricsUtil.getInstance(clientId);
                        mlsUtil.logMetric(metricName, metricValue);
                        return null;
                    }
                }
        );
    }

    /**
     * Logs error metrics with a count of 1
     * @param metricName The name of the metric
     * @param errorMessage The error message
     */
    public static Future<Void> logErrorMetric( final String metricName,  final String errorMessage, final String clientIdentifier) {
        return logErrorMetric(metricName, errorMessage, clientIdentifier, 1);
    }

    /**
     * Logs error metrics
     * @param metricName The metric name
     * @param errorMessage The error message
     * @param count The count to log
     */
    public static Future<Void> logErrorMetric(final String metricName, final String errorMessage, final String clientIdentifier, final int count) {
        return MobileWeblabMetricExecutor.getInstance().getExecutorService().submit(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                // Null handling and the 400-character truncation of errorMessage happen inside
                // logError.
                IMobileWeblabMetric metric = MobileWeblabMetricsUtil.createMobileWeblabMetric(clientIdentifier);
                metric.logError(metricName, errorMessage, count);
                MobileWeblabMetricsUtil.recordMobileWeblabMetric(metric);
                        return null;
                    }
                }
        );
    }

    /**
     * Logs timer metrics
     * @param metricName The metric name
     * @param timerValue The timer value
     */
    public static Future<Void> logTimerMetric(final String metricName, final double timerValue, final String clientIdentifier) {
        return MobileWeblabMetricExecutor.getInstance().getExecutorService().submit(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        IMobileWeblabMetric metric = MobileWeblabMetricsUtil.createMobileWeblabMetric(clientIdentifier);
                        metric.logTime(metricName, timerValue);
                        MobileWeblabMetricsUtil.recordMobileWeblabMetric(metric);
                        return null;
                    }
                }
        );
    }
}
