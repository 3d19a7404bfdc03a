package com.amazon.weblab.mobile.service;

/**
 * Exception thrown when we Try to instantiate a request that is above the limit that can be sent
 * to server.
 */
@SuppressWarnings("serial")
class UriTooLongException extends RuntimeException{

    private int uriLength;

    UriTooLongException(String message, int length) {
        super(message);
        this.uriLength = length;
    }

    public int getUriLength() {
        return this.uriLength;
    }
}
