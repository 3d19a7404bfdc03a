/*
 * ErrorChecker gives the code InternalError the first kind and every other code the second.
 */
package com.amazon.identity.kcpsdk.common;

public enum FIRSErrorType {
    FIRSErrorTypeInternalError,
    FIRSErrorTypeUnrecognized
}
