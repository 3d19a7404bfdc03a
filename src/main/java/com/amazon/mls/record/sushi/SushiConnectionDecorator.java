/*
 * Prepares an upload connection as a fixed-length POST of a gzipped UTF-8 JSON body, with the same
 * 30-second limit for connecting and for reading the answer.
 */
package com.amazon.mls.record.sushi;

import com.amazon.mls.file.ConnectionDecorator;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * Makes an upload a POST of a gzipped JSON document of the given length.
 */
class SushiConnectionDecorator implements ConnectionDecorator {
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    @Override
    public void decorateConnection(HttpURLConnection connection, long payloadSizeBytes) {
        try {
            // POST is a valid HTTP method, so a ProtocolException here can only mean the method
            // can no longer be set; it is rethrown unchecked.
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            throw new IllegalStateException(e);
        }
        connection.setDoOutput(true);
        // The body is streamed without buffering, so payloadSizeBytes must equal the gzipped bytes
        // later written, or the write fails.
        connection.setFixedLengthStreamingMode(payloadSizeBytes);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Content-Encoding", "gzip");
    }
}
