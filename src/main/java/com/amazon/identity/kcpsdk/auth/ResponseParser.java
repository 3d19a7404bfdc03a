package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.HeaderStore;

import java.io.IOException;
import java.net.HttpURLConnection;

/* Callbacks for handling the response of an AuthRequest */
public interface ResponseParser {
    // Parses the headers and body of a response
    public Object parseResponse(HeaderStore headers, byte[] body) throws ParseErrorException, IOException;
    // Reads an error message from the response of the connection
    public String readErrorMessage(HttpURLConnection connection);
}
