package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.credentials.DeviceCredentials;

// A session on device credentials: requests sent in it carry them. Without credentials they go unauthenticated.
public class AuthSession2 extends AuthSession {
    private final DeviceCredentials credentials;
    private boolean sessionFlag;

    public AuthSession2(final DeviceCredentials credentials) {
        this.credentials = credentials;
    }

    public boolean getSessionFlag() {
        return sessionFlag;
    }

    public void setSessionFlag(final boolean sessionFlag) {
        this.sessionFlag = sessionFlag;
    }

    AuthenticationMethod getAuthenticationMethod() {
        return credentials == null ? null : new AuthenticationMethod(credentials);
    }
}
