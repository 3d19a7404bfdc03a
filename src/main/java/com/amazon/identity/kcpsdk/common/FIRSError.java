/*
 * Holds one FIRSErrorType, set at construction and read back through getType.
 */
package com.amazon.identity.kcpsdk.common;

public class FIRSError {
    private final FIRSErrorType mType;

    public FIRSError(final FIRSErrorType type) {
        mType = type;
    }

    public FIRSErrorType getType() {
        return mType;
    }
}
