/*
 * Declares an authentication task type that adds nothing to AuthTaskBase.
 */
package com.amazon.identity.kcpsdk.auth;

public class AuthHandler extends AuthTaskBase {
}
