package com.amazon.weblab.mobile.metrics;

/**
 * Performs logging of metrics
 */
public interface IMobileWeblabMetric {
    /**
     * Logs time
     * @param action raw timer name
     * @param time timer value
     */
    void logTime(String action, double time);
    /**
     * Logs a counter metric
     *
     * @param action raw counter name to log
     * @param count counter value
     */
    void log(String action, int count);
    /**
     * Increments a counter metric.
     * @param action raw counter name to log
     * @param time value to increment by
     */
    void increment(String action, double time);

    /**
     * Logs a counter and an error message string metric.
     * @param error the counter name
     * @param errorMessage the error message
     * @param count the value of counter to increment by
     */
    void logError(final String error, final String errorMessage, final int count);

    /**
     * Starts a timer
     * @param action raw timer name
     */
    void startTimer(String action);

    /**
     * Stops a timer
     * @param action The name of the event to log and add to the current timer count.
     */
    void stopTimer(String action);

    /**
     * Removes a timer
     * @param action raw timer name
     */
    void removeTimer(String action);

    /**
     * Method to get raw metrics object
     * @return Raw metrics object
     */
    Object getMetric();
}
