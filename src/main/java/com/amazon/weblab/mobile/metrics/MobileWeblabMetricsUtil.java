/*
 * Wraps metric events, named by the app package plus a weblab client identifier, in
 * MobileWeblabMetric and records them through a metrics factory. One-off metrics are built by
 * createMobileWeblabMetric and sent by recordMobileWeblabMetric. Periodic metrics are built once
 * per client and metric name, cached in a concurrent map, and tracked by one shared periodic
 * reporter that records them every DCM interval. The application context is taken lazily from
 * ApplicationContextHolder the first time a factory or reporter is needed.
 */
package com.amazon.weblab.mobile.metrics;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.PeriodicMetricReporterImpl;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Contains functions for logging metrics to metrics service.
 */
public class MobileWeblabMetricsUtil {

    private static final String LIBRARY_NAME = "MobileWeblabAndroidClient";
    /**
     * One reporter for all clients; its source name uses the identifier of whichever client first
     * asked for a periodic metric.
     */
    private static PeriodicMetricReporter mPeriodicMetricReporter;
    /**
     * Keys are client identifier and metric name joined by a colon, e.g. "abc" and "Hits" give
     * "abc:Hits".
     */
    private static ConcurrentMap<String, IMobileWeblabMetric> periodicMetricEvents = new ConcurrentHashMap<>();
    private static Context mApplicationContext;

    /**
     * Returns the {@link IMobileWeblabMetric} for periodic metrics.
     * @param weblabClientIdentifier the unique namespace for the weblab client
     * @param metricName the metric name
     * @return the {@link IMobileWeblabMetric}
     */
    public static synchronized IMobileWeblabMetric getPeriodicMobileWeblabMetric(final String weblabClientIdentifier, final String metricName) {
        if (weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("weblabClientIdentifier cannot be null or empty");
        }
        if (metricName == null || metricName.isEmpty()) {
            throw new IllegalArgumentException("metricName cannot be null or empty");
        }
        // The method is synchronized, so the check and insert cannot interleave with another
        // caller creating the same key.
        if (!periodicMetricEvents.containsKey(weblabClientIdentifier + ":" + metricName)) {
            // The reporter is obtained before getPackageName runs, and that call fills the context
            // if it is still null.
            IMobileWeblabMetric mobileWeblabMetric = new MobileWeblabMetric(getPeriodicMetricReporter(weblabClientIdentifier).createTrackedMetricEvent(LIBRARY_NAME,
                    mApplicationContext.getPackageName() + ":" + weblabClientIdentifier));
            periodicMetricEvents.putIfAbsent(weblabClientIdentifier + ":" + metricName, mobileWeblabMetric);
        }
        // Returning the cached instance lets later increments for the same key build up on one
        // tracked event.
        return periodicMetricEvents.get(weblabClientIdentifier + ":" + metricName);
    }

    /**
     * Creates a MobileWeblabMetric based {@link IMobileWeblabMetric}.
     * @param weblabClientIdentifier the namespace for ClientWeblab
     * @return a {@link IMobileWeblabMetric}
     */
    public static IMobileWeblabMetric createMobileWeblabMetric(final String weblabClientIdentifier) {
        if (weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("weblabClientIdentifier cannot be null or empty");
        }
        // getMetricsFactory is evaluated before getPackageName, so the context is loaded by the
        // time it is read.
        MetricEvent event = getMetricsFactory().createMetricEvent(LIBRARY_NAME, mApplicationContext.getPackageName() + ":" + weblabClientIdentifier);
        return new MobileWeblabMetric(event);
    }
    /**
     * Record the metric to metrics service.
     * @param mobileWeblabMetric metric to record
     */
    public static void recordMobileWeblabMetric(final IMobileWeblabMetric mobileWeblabMetric) {
        if (mobileWeblabMetric == null) {
            throw new IllegalArgumentException("mobileWeblabMetric cannot be null");
        }
        // The cast needs getMetric to return a MetricEvent, as MobileWeblabMetric does; any other
        // object throws ClassCastException.
        getMetricsFactory().record((MetricEvent) mobileWeblabMetric.getMetric());
    }


    private static MetricsFactory getMetricsFactory() {
        if (mApplicationContext == null) {
            mApplicationContext = ApplicationContextHolder.getApplicationContext();
        }
        // The system service is looked up on each call, falling back to the
        // AndroidMetricsFactoryImpl instance when none is registered.
        MetricsFactory metricsFactory = (MetricsFactory) mApplicationContext.getSystemService("com.amazon.client.metrics.api");
        if (metricsFactory == null) {
            metricsFactory = AndroidMetricsFactoryImpl.getInstance(mApplicationContext);
        }
        return metricsFactory;
    }

    private static synchronized PeriodicMetricReporter getPeriodicMetricReporter(String weblabClientIdentifier) {
        if (mApplicationContext == null) {
            mApplicationContext = ApplicationContextHolder.getApplicationContext();
        }
        // Only the first call creates and starts the reporter, so the DCM interval is read once
        // and later changes do not alter its schedule.
        if (mPeriodicMetricReporter == null) {
            mPeriodicMetricReporter = new PeriodicMetricReporterImpl(getMetricsFactory(), LIBRARY_NAME,
                    mApplicationContext.getPackageName() + ":" + weblabClientIdentifier);
            mPeriodicMetricReporter.startRecordingPeriodically(PlatformWeblabsGlobalState.getDCMIntervalInSeconds(), TimeUnit.SECONDS);
        }
        return mPeriodicMetricReporter;
    }
}
