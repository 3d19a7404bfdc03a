package com.amazon.edu.dialog.application.analytics;

/**
 * A key/value pair reported with an analytics event
 */
public class AnalyticsAttribute {

    public final String key;
    public final String value;

    public AnalyticsAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
