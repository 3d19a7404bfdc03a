package com.amazon.identity.auth.device.framework;

import com.amazon.identity.platform.metric.MetricTimer;

// Where a request's metrics go: timers and counters, named per URL.
public interface MetricsCollector {
    MetricTimer createTimer(String name);

    void incrementCounter(String name, double delta);
}
