/*
 * True for null or a zero-length string; text of only whitespace counts as not empty.
 */
package com.amazon.identity.kcpsdk.common;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.length() == 0;
    }
}
