package com.amazon.weblab.mobile.metrics;

import com.amazon.mls.config.Configuration;
import com.amazon.mls.performance.pmet.PmetLogger;
import com.amazon.mls.performance.pmet.PmetLoggerConfiguration;
import com.amazon.mls.performance.pmet.metrics.PmetMetricEvent;

import java.io.File;

/**
 * Metrics logging utility, uses the MLS Pmet logger for logging metrics.
 */
public class MlsMetricsUtil {

    private MlsMetricsUtil() {
    }

    /**
     * The holder class is initialised only on the first getInstance call, so the instance is
     * created lazily, and JVM class initialisation makes that creation thread-safe.
     */
    private static final class LazyInstanceHolder {
        private static final MlsMetricsUtil INSTANCE = new MlsMetricsUtil();
    }

    /**
     * Fetches the singleton instance of the {@link MlsMetricsUtil}
     *
     * @param clientId The client Id (not used; the same instance is shared by all clients)
     * @return The {@link MlsMetricsUtil} instance
     */
    public static MlsMetricsUtil getInstance(String clientId) {
        // clientId is ignored, so every client gets the same instance.
        return LazyInstanceHolder.INSTANCE;
    }

    /**
     * Sets the storage path where the metrics are persisted
     *
     * @param storagePath The local storage path for Metrics artifacts
     */
    public static void setStoragePath(String storagePath) {
        // These static setters change process-wide MLS configuration, which affects every user of
        // the global instances and not only this class.
        Configuration.getGlobalInstance().setStoragePath(new File(storagePath));
    }

    /**
     * Sets the application identifier in the global MLS configuration.
     *
     * @param applicationIdentifier The application identifier
     */
    public static void setApplicationIdentifier(String applicationIdentifier) {
        Configuration.getGlobalInstance().setApplicationIdentifier(applicationIdentifier);
    }

    /**
     * Sets the application version in the global Pmet logger configuration.
     *
     * @param applicatioVersion The application version
     */
    public static void setApplicationVersion(String applicatioVersion) {
        PmetLoggerConfiguration.getGlobalInstance().setAppVersion(applicatioVersion);
    }

    /**
     * Sets the name of the OS where the code is being run
     *
     * @param osName The OS name
     */
    public static void setOSName(String osName) {
        PmetLoggerConfiguration.getGlobalInstance().setOsName(osName);
    }

    /**
     * Sets the marketplace id that will be logged with all the events
     *
     * @param marketplaceId The marketplace Id for the event
     */
    public static void setMarketplaceId(String marketplaceId) {
        PmetLoggerConfiguration.getGlobalInstance().setObfuscatedMarketplace(marketplaceId);
    }

    /**
     * Records a metric of type Counter with the given value.
     *
     * @param metricName The metric Name
     * @param metricValue The value associated to the metric
     */
    public void logMetric(String metricName, long metricValue) {
        // A new event is created per call, so each value is recorded as its own single-counter
        // event.
        PmetMetricEvent metricEvent = new PmetMetricEvent();
        metricEvent.addCounter(metricName, metricValue);
        PmetLogger.getGlobalInstance().record(metricEvent);
    }
}
