package com.amazon.identity.kcpsdk.auth;

// A session that requests are authenticated in.
public abstract class AuthSession {
}
