package com.amazon.weblab.mobile.service;

/**
 * Status of client calls.
 */
public enum ServiceCallStatus {
    /**
     * Outcome of a service call. Throttling is reported apart from other errors.
     */
    SUCCESSFUL,
    ERROR,
    THROTTLED;
}
