/*
 * Checked exception for invalid metrics configuration input, carrying a message and, optionally,
 * the underlying cause.
 */
package com.amazon.client.metrics.configuration;

public class MetricsConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public MetricsConfigurationException(final String exceptionMessage, Throwable e) {
        super(exceptionMessage, e);
    }

    public MetricsConfigurationException(final String exceptionMessage) {
        super(exceptionMessage);
    }
}
