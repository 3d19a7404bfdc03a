/*
 * Enum with one value, naming a failed device registration and no finer cause.
 */
package com.amazon.identity.kcpsdk.auth;

public enum RegisterDeviceErrorType
{
    RegisterDeviceErrorTypeFailed
}
