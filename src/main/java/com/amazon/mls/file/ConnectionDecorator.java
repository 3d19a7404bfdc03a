package com.amazon.mls.file;

import java.net.HttpURLConnection;

/** Processes and adds the desired settings to an upload request. */
public interface ConnectionDecorator {

    /**
     * Processes and adds the desired settings to an upload request.
     *
     * @param connection HttpUrlConnection - request connection object to manipulate
     * @param payloadSizeBytes long - size of the POST request payload
     */
    void decorateConnection(final HttpURLConnection connection, final long payloadSizeBytes);

}
