/*
 * Lets a caller stop an operation already started, such as one returned by executeAsync.
 */
package com.amazon.identity.kcpsdk.auth;

public interface Cancelable {
	public void cancel();
}
