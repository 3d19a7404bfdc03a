// Stand-in for the device metrics service's client (com.amazon.client.metrics): makes and records events.
package com.amazon.client.metrics;

public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    MetricEvent createConcurrentMetricEvent(String program, String source);

    void record(MetricEvent event);
}
