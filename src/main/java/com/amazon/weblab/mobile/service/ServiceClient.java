package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.MobileWeblabException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * ServiceClient is the C2J module of the SDK. Clients invoke this module by specifying
 * customer information, protocol and treatment assignment to get.
 */
class ServiceClient {
    // Every request is sent with "Cache-Control: no-cache".
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";
    private static final String NO_CACHE = "no-cache";

    /**
     * Limit on the built URI length in characters. A URI at or above the limit is rejected before
     * any connection is opened.
     */
    protected static final int MAX_REQUEST_LINE_SIZE = 8190;
    private static final String UNKNOWN = "Unknown";
    private static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");
    private static final String SCHEME = "https";
    private static final int THROTTLED_REQUEST_STATUS_CODE = 429;
    private int mMaxNumOfRetries = 0;
    private String mWeblabClientIdentifier;
    /**
     * With the URI limit disabled, the cap becomes 8190 * 2 = 16380 characters.
     */
    protected static final int REQUEST_SIZE_EXTENDED_MULTIPLY_RATE = 2;

    ServiceClient(final int maxNumOfRetries, String weblabClientIdentifier) {
        // Zero is allowed and means a single attempt with no retries.
        if (maxNumOfRetries < 0) {
        throw new IllegalArgumentException("maxNumOfRetries can't be less than 0.");
        }
        if(weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("weblabClientIdentifier can't be null nor empty");
        }
        mMaxNumOfRetries = maxNumOfRetries;
        mWeblabClientIdentifier = weblabClientIdentifier;
    }

    /**
     * Build the base url for Weblab SDK.
     */
    private void buildBaseUrl(Uri.Builder builder, String basePath) {
        builder.scheme(SCHEME);
        // basePath is used as an already-encoded authority (host and optional port). The scheme is
        // always https.
        builder.encodedAuthority(basePath);
    }

    /**
     * Read the payload from reader.
     */
    private String readPayload(InputStream in) throws IOException {
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, CHARSET_UTF_8));
        try {
            char[] buf = new char[1024];
            int len;
            while ((len = reader.read(buf)) > 0) {
                builder.append(buf, 0, len);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    /**
     * Create response based on the http URL connection. Contains response body. Arg: conn is the
     * http URL connection. Response: the http url response wrapper.
     * @param conn, HttpURLConnection
     * @param payload, response payload
     * @return ServiceResponse
     * @throws IOException
     */
    private ServiceResponse createResponse(HttpURLConnection conn, String payload)
            throws IOException {
        return new ServiceResponse(conn.getHeaderFields(), payload, mWeblabClientIdentifier);
    }

    /**
     * Makes C2J external call and get the response.
     * @param basePath C2J endpoint
     * @param serviceRequest request to send over to go through C2J.
     * @return Response received from C2J.
     * @throws IOException Any exception that caused the request to fail.
     * @throws UriTooLongException Exception thrown when request is too long.
     * @throws MobileWeblabException MobileWeblabException
     */
    ServiceResponse invoke(String basePath, ServiceRequest serviceRequest)
            throws IOException, MobileWeblabException, UriTooLongException {
        if (basePath == null || basePath.isEmpty()) {
            throw new IllegalArgumentException("basePath can't be null.");
        }
        if (serviceRequest == null) {
            throw new IllegalArgumentException("request can't be null.");
        }

        Uri.Builder builder = new Uri.Builder();
        buildBaseUrl(builder, basePath);

        serviceRequest.appendParamToUrl(builder);
        final String URIString = builder.toString();
        int uriLength = URIString.length();

        if (PlatformWeblabsGlobalState.isURILimitDisabled()) {
            // With the limit disabled, an extended request line size is still enforced.
            if (uriLength >= (MAX_REQUEST_LINE_SIZE * REQUEST_SIZE_EXTENDED_MULTIPLY_RATE)) {
                throw new UriTooLongException("Request line too long", uriLength);
            }
        } else {
            // Check if this request if of good size to be sent to server.
            if (uriLength >= MAX_REQUEST_LINE_SIZE) {
                throw new UriTooLongException("Request line too long", uriLength);
            }
        }

        URL url = new URL(builder.toString());

        // The loop makes maxNumOfRetries + 1 attempts. For example, 2 retries allow up to 3
        // connections, each opened fresh with headers and payload sent again.
        for (int i = 0; i <= mMaxNumOfRetries; i++) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                // This is set before the request's own headers, so a request header with the same
                // name replaces it.
                conn.setRequestProperty(CACHE_CONTROL_HEADER, NO_CACHE);
                Map<String, String> requestHeaderMap = serviceRequest.getHttpHeaders();
                for(Map.Entry<String, String> header : requestHeaderMap.entrySet()){
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                // The payload is rebuilt on every attempt. A null payload sends no body at all.
                String requestPayload = serviceRequest.constructPayload();
                if (requestPayload != null) {
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(requestPayload.getBytes(CHARSET_UTF_8));
                }

                String responsePayload;
                // Reading the response code sends the request. 200 reads the body, 204 returns a
                // null payload, 413 and 429 map to dedicated exceptions, and any other status
                // throws below.
                switch (conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        responsePayload = readPayload(conn.getInputStream());
                        MobileWeblabMetricTask.logMetric("ServiceClientInvokeHttpOk", mWeblabClientIdentifier);
                        return createResponse(conn, responsePayload);
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        MobileWeblabMetricTask.logMetric("ServiceClientInvokeHttpNoContent", mWeblabClientIdentifier);
                        return createResponse(conn, null); // no payload in this case
                    case HttpURLConnection.HTTP_REQ_TOO_LONG:
                        MobileWeblabMetricTask.logMetric("ServiceClientInvokeReqTooLongServiceResp", mWeblabClientIdentifier);
                        throw new UriTooLongException("Request too long", uriLength);
                    case THROTTLED_REQUEST_STATUS_CODE:
                        throw new ThrottledServiceCall("Request was throttled");
                    default:
                        // This means some sort of HTTP error
                        InputStream errorStream = conn.getErrorStream();

                        // When the server sends no error body, the detail falls back to "Unknown".
                        String errorDetail = (errorStream == null) ?
                                ServiceClient.UNKNOWN : readPayload(conn.getErrorStream());
                        MobileWeblabMetricTask.logErrorMetric(
                                "ServiceClientInvokeFailure",
                                errorDetail,
                                mWeblabClientIdentifier);
                        // This IOException is caught below and retried like a network failure.
                        throw new IOException(String.format(
                                "Service doesn't respond OK or No Content. Response message: %s. Detail: %s",
                                conn.getResponseMessage(), errorDetail));
                }
            }  catch (IOException e) {
              // Each IOException uses up one attempt. Only the last one is logged as a max-retries
              // failure and rethrown.
              if (i < mMaxNumOfRetries) {
                MobileWeblabMetricTask.logMetric("ServiceClientInvokeRetries", mWeblabClientIdentifier);
                continue;
              }
              MobileWeblabMetricTask.logErrorMetric(
                  "ServiceClientInvokeMaxRetriesReachedFailure", e.getMessage(), mWeblabClientIdentifier);
              throw e;
            } finally {
                // Every attempt disconnects, including a successful one, so the body and headers
                // must be fully read before returning.
                conn.disconnect();
            }
        }
        // Every attempt either returns or throws, so this line only gives the method a definite
        // end.
        throw new IOException("Exceeds max number of retries.");
    }
}
