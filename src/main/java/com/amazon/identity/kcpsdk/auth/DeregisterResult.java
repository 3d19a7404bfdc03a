/*
 * Deregistration outcome; the error stays null unless a caller such as the response parser sets
 * one.
 */
package com.amazon.identity.kcpsdk.auth;

public class DeregisterResult {

	private DeregisterError error;

	public DeregisterError getError() {
		return this.error;
	}

	public void setError(final DeregisterError error) {
		this.error = error;
	}

}
