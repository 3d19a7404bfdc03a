/*
 * Holds an error's message and numeric code, both fixed when the error is made; it has no other
 * behavior.
 */
package com.amazon.identity.kcpsdk.auth;

public class AuthError {
    private final String message;
    private final int code;

    public AuthError(final String message, final int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
