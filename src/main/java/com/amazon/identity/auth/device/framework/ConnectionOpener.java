/*
 * Opens an HTTP connection for a URL and authentication method by delegating to the static
 * UrlConnectionFactory, so callers can hold the opener as an object.
 */
package com.amazon.identity.auth.device.framework;

import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionOpener
{
    public HttpURLConnection openConnection(URL url, AuthenticationMethod method)
        throws IOException
    {
        return UrlConnectionFactory.openConnection(url, method);
    }
}
