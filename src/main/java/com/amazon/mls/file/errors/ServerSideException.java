package com.amazon.mls.file.errors;

/**
 * A failure of the server: try again later.
 */
public class ServerSideException extends Exception {

    public ServerSideException(String message) {
        super(message);
    }
}
