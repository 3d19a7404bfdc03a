package com.amazon.weblab.mobile.model;

/**
 * Thrown when the weblab client fails to get, store or record treatments.
 */
public class MobileWeblabException extends Exception {

    public MobileWeblabException(String message) {
        super(message);
    }

    public MobileWeblabException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
