package com.amazon.identity.auth.device.framework;

import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlConnectionFactory {

    private UrlConnectionFactory() {
    }

    // Opens a connection to the URL and, when a method is given, authenticates it with that method.
    public static HttpURLConnection openConnection(final URL url, final AuthenticationMethod method) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (method != null) {
            method.authenticate(connection);
        }
        return connection;
    }
}
