package com.amazon.mls.performance.pmet.metrics;

import com.amazon.mls.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all PMET events. To use this class, you should call {@link PmetMetricEvent#addCounter(String, long)}
 * to add the specific performance numbers you are interested in measuring.
 */
public class PmetMetricEvent implements Event {

    /**
     * Keeps counters in insertion order. Duplicate names are allowed.
     */
    private List<Counter> counters;

    public PmetMetricEvent() {
        counters = new ArrayList<>();
    }

    /**
     * For adding a counter that represents an individual event, for instance:
     * <pre>
     *     metricEvent.addCounter("SessionReference-Count", <b>1</b>);
     * </pre>
     * or
     * <pre>
     *     long apiLatencyCounterValue = System.currentTimeMillis() - apiCallStartTimeMillis;
     *     metricEvent.addCounter("Api_Latency", <b>apiLatencyCounterValue</b>);
     * </pre>
     *
     * @param counterName a String to identify the counter.
     * @param counterValue a long representing the counter value.
     */
    public void addCounter(String counterName, long counterValue) {
        // Each call appends a new counter with the default unit and weight. Adding the same name
        // twice keeps both entries.
        Counter c = new Counter(counterName, counterValue);
        this.counters.add(c);
    }

    /**
     * Returns the live list, so changes made by a caller alter this event.
     */
    public List<Counter> getCounters() {
        return counters;
    }
}
