/*
 * ParseErrorNoError also serves as WebResponseParser's starting, no-error state.
 */
package com.amazon.identity.kcpsdk.common;

public enum ParseError {
    ParseErrorNoError,
    ParseErrorMalformedBody
}
