/*
 * Enum with one value, naming a failed device deregistration.
 */
package com.amazon.identity.kcpsdk.auth;

public enum DeregisterDeviceErrorType {
	DeregisterDeviceErrorTypeFailed
}
