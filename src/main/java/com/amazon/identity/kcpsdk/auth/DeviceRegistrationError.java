/*
 * Immutable wrapper around one RegisterDeviceErrorType, set at construction and read back
 * unchanged.
 */
package com.amazon.identity.kcpsdk.auth;

public class DeviceRegistrationError
{
    private final RegisterDeviceErrorType errorType;

    public DeviceRegistrationError(final RegisterDeviceErrorType errorType)
    {
        this.errorType = errorType;
    }

    public RegisterDeviceErrorType getErrorType()
    {
        return errorType;
    }
}
