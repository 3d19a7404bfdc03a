/*
 * Checked exception for a ParseError, whose message is the error's name, or "null" when no error
 * is given.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ParseError;

public class ParseErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseErrorException(final ParseError parseError) {
        super(String.valueOf(parseError));
    }
}
