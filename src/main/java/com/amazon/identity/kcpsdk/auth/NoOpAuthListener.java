/*
 * AuthListener whose four callbacks all do nothing, so every event it receives is dropped.
 */
package com.amazon.identity.kcpsdk.auth;

public class NoOpAuthListener implements AuthListener {

	@Override
	public void onSuccess(final Object result) {

	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onAuthenticationFailed() {

	}
}
