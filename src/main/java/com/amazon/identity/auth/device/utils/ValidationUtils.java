/*
 * Throws IllegalArgumentException "<name> is null" when the value is null, and does nothing
 * otherwise.
 */
package com.amazon.identity.auth.device.utils;

public final class ValidationUtils {

    private ValidationUtils() {
    }

    public static void checkNotNull(final Object value, final String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " is null");
        }
    }
}
