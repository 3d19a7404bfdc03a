package com.amazon.mls.performance.pmet.metrics;

import com.amazon.mls.performance.pmet.MetricUnit;

/**
 * Holds one named value with its unit and weight. There are no setters, so every value is fixed
 * once the constructor returns.
 */
public class Counter {

    /**
     * The int is widened to long when passed as the weight.
     */
    private static final int DEFAULT_METRIC_WEIGHT = 1;
    private static final MetricUnit DEFAULT_METRIC_UNIT = MetricUnit.Count;
    private String counterName;
    private long counterValue;
    private MetricUnit metricUnit;
    private long metricWeight;

    /**
     * Creates a counter that represents an individual event. By default, the metric unit will be
     * set as {@link MetricUnit#Count} and the metric weight as DEFAULT_METRIC_WEIGHT.
     * See {@link Counter#Counter(String, long, MetricUnit, long)}.
     * @param counterName a String to identify the counter.
     * @param counterValue a long representing the counter value.
     */
    public Counter(String counterName, long counterValue) {
        // Uses the Count unit and a weight of 1.
        this(counterName, counterValue, DEFAULT_METRIC_UNIT);
    }

    /**
     * Creates a counter that represents an individual event. By default, the metric weight will
     * be set as DEFAULT_METRIC_WEIGHT. See {@link Counter#Counter(String, long, MetricUnit, long)}.
     * @param counterName a String to identify the counter.
     * @param counterValue a long representing the counter value.
     * @param metricUnit the {@link MetricUnit} for this counter.
     */
    public Counter(String counterName, long counterValue, MetricUnit metricUnit) {
        this(counterName, counterValue, metricUnit, DEFAULT_METRIC_WEIGHT);
    }

    /**
     * Creates a counter that represents an individual event.
     *
     * @param counterName a String to identify the counter.
     * @param counterValue a long representing the counter value.
     * @param metricUnit the {@link MetricUnit} for this counter.
     * @param metricWeight a value used to weigh the counter importance.
     */
    public Counter(String counterName, long counterValue, MetricUnit metricUnit, long metricWeight) {
        this.counterName = counterName;
        this.counterValue = counterValue;
        this.metricUnit = metricUnit;
        this.metricWeight = metricWeight;
    }

    public String getCounterName() {
        return counterName;
    }

    public long getCounterValue() {
        return counterValue;
    }

    public MetricUnit getMetricUnit() {
        return metricUnit;
    }

    public long getMetricWeight() {
        return metricWeight;
    }
}
