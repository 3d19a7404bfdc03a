package com.amazon.mls.file.errors;

/**
 * A failure caused on this side (missing file, refused request): retrying will not help.
 */
public class ClientSideException extends Exception {

    public ClientSideException(String message) {
        super(message);
    }

    public ClientSideException(String message, Throwable cause) {
        super(message, cause);
    }
}
