package com.amazon.weblab.mobile;

/**
 * Thrown when too many weblabs are added into SDK.
 */
public class TooManyRegisteredWeblabsException extends IllegalStateException {

    /**
     * This is unchecked because it extends IllegalStateException, so callers need not declare it.
     */
    public TooManyRegisteredWeblabsException(String message) {
        super(message);
    }

    public TooManyRegisteredWeblabsException(String message, Throwable throwable) {
        super(message, throwable);
    }
    
}
