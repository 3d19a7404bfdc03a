// Stand-in for the sign-in and token service's authentication method: it applies the local account's
// credentials (see CredentialsFactory) to a request as headers, instead of the service's request signing.
package com.amazon.identity.auth.device.api;

import com.amazon.identity.auth.device.credentials.DeviceCredentials;

import java.net.HttpURLConnection;

public class AuthenticationMethod {
    private static final String HEADER_DIRECTED_ID = "x-amzn-identity-directed-id";

    private final DeviceCredentials mCredentials;

    public AuthenticationMethod(DeviceCredentials credentials) {
        mCredentials = credentials;
    }

    public void authenticate(HttpURLConnection connection) {
        connection.setRequestProperty(HEADER_DIRECTED_ID, mCredentials.getDirectedId());
        connection.setRequestProperty("Authorization", "Bearer " + mCredentials.getToken());
    }
}
