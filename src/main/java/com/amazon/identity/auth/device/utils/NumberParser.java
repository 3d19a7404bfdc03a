package com.amazon.identity.auth.device.utils;

public final class NumberParser {

    private NumberParser() {
    }

    // The integer in the text, or null when the text is not one.
    public static Integer parseInteger(final String text) {
        if (text == null) {
            return null;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
