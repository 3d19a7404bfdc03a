// Stand-in for the device metrics service's client (com.amazon.client.metrics): one metric event.
package com.amazon.client.metrics;

public interface MetricEvent {
    void addCounter(String name, double value);

    void incrementCounter(String name, double delta);

    void addTimer(String name, double millis);

    void startTimer(String name);

    void stopTimer(String name);

    void removeTimer(String name);

    void addString(String name, String value);

    void clear();
}
