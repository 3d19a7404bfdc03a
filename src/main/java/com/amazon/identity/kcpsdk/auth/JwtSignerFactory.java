/*
 * Makes JwtSigner instances through its single createSigner method.
 */
package com.amazon.identity.kcpsdk.auth;

public interface JwtSignerFactory {
    JwtSigner createSigner();
}
