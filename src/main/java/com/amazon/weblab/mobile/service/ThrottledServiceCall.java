package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/**
 * Exception thrown when a request is throttled by the server.
 */
public class ThrottledServiceCall extends MobileWeblabException {

    /**
     * For creating exception.
     *
     * @param message
     *            Failure reason
     */
    ThrottledServiceCall(String message) {
        super(message);
    }
}
