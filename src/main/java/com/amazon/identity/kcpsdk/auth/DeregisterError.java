/*
 * Holds the kind of failure a deregister request reported; the type is fixed at construction and
 * cannot change.
 */
package com.amazon.identity.kcpsdk.auth;

public class DeregisterError {

	private final DeregisterDeviceErrorType errorType;

	public DeregisterError(final DeregisterDeviceErrorType errorType) {
		this.errorType = errorType;
	}

	public DeregisterDeviceErrorType getErrorType() {
		return this.errorType;
	}
}
