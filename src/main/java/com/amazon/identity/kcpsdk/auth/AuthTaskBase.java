/*
 * Empty abstract base class that declares no members or behaviour.
 */
package com.amazon.identity.kcpsdk.auth;

public abstract class AuthTaskBase {
}
