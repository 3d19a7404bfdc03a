// Stand-in for the device metrics service's client (com.amazon.client.metrics): records tracked events periodically.
package com.amazon.client.metrics;

import java.util.concurrent.TimeUnit;

public interface PeriodicMetricReporter {
    MetricEvent createTrackedMetricEvent(String program, String source);

    void startRecordingPeriodically(long period, TimeUnit unit);
}
