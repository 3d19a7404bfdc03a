/*
 * Starts a local ReplacementServer and checks that ConnectionOpener attaches the credentials
 * carried by an AuthenticationMethod. Without a method, a POST to the deregister path is answered
 * 401; with one, it is answered 200.
 */
package com.amazon.identity.auth.device.framework;

import static org.junit.Assert.assertEquals;

import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.credentials.CredentialsFactory;
import com.amazon.identity.kcpsdk.auth.RequestExecutorTest;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionOpenerTest {

    @Test
    public void theConnectionCarriesTheAuthenticationMethodsCredentials() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        try {
            URL url = new URL(server.httpUrl() + "/auth/deregister");
            // Signing in first makes the default credentials exist before getDefaultCredentials is
            // called.
            RequestExecutorTest.signIn(RuntimeEnvironment.getApplication());
            AuthenticationMethod method = new AuthenticationMethod(
                    CredentialsFactory.getDefaultCredentials(RuntimeEnvironment.getApplication()));
            assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, post(new ConnectionOpener().openConnection(url, null)));
            assertEquals(HttpURLConnection.HTTP_OK, post(new ConnectionOpener().openConnection(url, method)));
        } finally {
            // Stopping in finally frees the server even when an assert fails.
            server.stop();
        }
    }

    private static int post(HttpURLConnection connection) throws Exception {
        // getResponseCode sends the request and blocks until the status arrives.
        connection.setRequestMethod("POST");
        return connection.getResponseCode();
    }
}
