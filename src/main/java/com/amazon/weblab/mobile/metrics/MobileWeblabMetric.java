/*
 * Adapts the metric interface onto one MetricEvent held from construction, so every counter, timer
 * and string added through an instance builds up on that same event, which getMetric returns for
 * recording.
 */
package com.amazon.weblab.mobile.metrics;

import com.amazon.client.metrics.MetricEvent;

/**
 * Wraps the metric event to log metrics
 */
public class MobileWeblabMetric implements IMobileWeblabMetric {

    private MetricEvent mMetricEvent;
    private static final int MAX_SIZE_EXTRA_MESSAGE = 400;
    /**
     * Creates a {@link IMobileWeblabMetric} with a {@link MetricEvent}
     * @param metricEvent The {@link MetricEvent}
     */
    public MobileWeblabMetric(final MetricEvent metricEvent) {
        // Rejecting null here lets every other method use the event without its own check.
        if (null == metricEvent) {
            throw new IllegalArgumentException("metricEvent cannot be null");
        }
        mMetricEvent = metricEvent;
    }

    @Override
    public void logTime(final String action, final double time) {
        mMetricEvent.addTimer(action, time);
    }

    @Override
    public void log(final String action, final int count) {
        mMetricEvent.addCounter(action, count);
    }

    @Override
    public void increment(final String action, final double time) {
        mMetricEvent.incrementCounter(action, time);
    }

    @Override
    public void logError(final String error, final String errorMessage, final int count){
        mMetricEvent.addCounter(error, count);
        // A null message is logged as the text "null" so the string value is always present.
        String messageLogger = errorMessage;
        if (errorMessage == null) {
            messageLogger = "null";
        }
        // Messages longer than 400 characters keep only their first 400, e.g. a 500-character
        // message keeps indices 0 to 399.
        if (messageLogger.length() > MAX_SIZE_EXTRA_MESSAGE) {
            messageLogger = messageLogger.substring(0, MAX_SIZE_EXTRA_MESSAGE);
        }
        // The key is fixed, so repeated logError calls on one event all write under
        // "ErrorMessage".
        mMetricEvent.addString("ErrorMessage", messageLogger);
    }

    @Override
    public void startTimer(final String action) {
        mMetricEvent.startTimer(action);
    }

    @Override
    public void stopTimer(final String action) {
        mMetricEvent.stopTimer(action);
    }

    @Override
    public void removeTimer(final String action) {
        mMetricEvent.removeTimer(action);
    }

    @Override
    public MetricEvent getMetric() {
        return mMetricEvent;
    }
}
