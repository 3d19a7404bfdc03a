/*
 * Declares a single method that supplies an AuthSession.
 */
package com.amazon.identity.kcpsdk.auth;

public interface AuthSessionProvider {
    abstract AuthSession getSession();
}
