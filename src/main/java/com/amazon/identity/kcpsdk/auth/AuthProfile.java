package com.amazon.identity.kcpsdk.auth;

// The profile of the account that a registration result belongs to.
public class AuthProfile {
}
