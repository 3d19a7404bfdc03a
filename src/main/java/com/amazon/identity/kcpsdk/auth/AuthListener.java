/*
 * Notified when an authentication request starts, succeeds with a result, is canceled or fails.
 */
package com.amazon.identity.kcpsdk.auth;

public interface AuthListener {
	void onSuccess(Object result);

	void onCancel();

	void onStart();
	
	void onAuthenticationFailed();
}
