// Stand-in for the credentials that the sign-in and token service keeps for a registered account.
package com.amazon.identity.auth.device.credentials;

public class DeviceCredentials {
    private final String mDirectedId;
    private final String mToken;

    DeviceCredentials(String directedId, String token) {
        mDirectedId = directedId;
        mToken = token;
    }

    // The local account's credentials do not expire.
    public boolean needsRefresh() {
        return false;
    }

    public String getDirectedId() {
        return mDirectedId;
    }

    public String getToken() {
        return mToken;
    }
}
