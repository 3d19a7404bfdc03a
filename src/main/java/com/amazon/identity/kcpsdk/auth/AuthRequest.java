/*
 * Each attempt opens a connection, writes the optional XML body and lets MetricRetryLogic judge
 * the response, and send() loops until one connection is settled on. The background streaming path
 * and the synchronous execute path share send(), headersOf and bodyOf, and differ only in how the
 * body is delivered. The two threads share the volatile cancelled flag and current connection:
 * cancel() sets the one and disconnects the other, and each callback is guarded by a cancelled
 * check.
 */
package com.amazon.identity.kcpsdk.auth;

import android.content.Context;

import com.amazon.identity.auth.device.framework.MetricsCollector;
import com.amazon.identity.auth.device.framework.RetryLogic;
import com.amazon.identity.auth.device.framework.UrlConnectionFactory;
import com.amazon.identity.auth.device.utils.ErrorLogger;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.kcpsdk.common.HeaderStore;
import com.amazon.identity.kcpsdk.common.RequestContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Sends the request a RequestContext describes, in the session's name, trying again as MetricRetryLogic
 * decides. Made with an AuthCallback, it runs in the background and streams the response to the callback:
 * onResult(headers), onData(chunk) for each body chunk, then onStart() at the end of the response;
 * onComplete() when the server refuses the credentials (HTTP 401), onNetworkError() when the network fails.
 * Once cancelled it calls back no more. {@link #execute} sends a request and parses its response in the
 * calling thread.
 */
public class AuthRequest implements Cancelable {
    private static final String TAG = AuthRequest.class.getName();
    /**
     * Applied to both connecting and reading on every attempt, so each attempt can wait this long
     * at each step.
     */
    private static final int TIMEOUT_MS = 30000;

    private final RequestContext requestContext;
    private final AuthCallback callback;
    private final AuthSession2 session;
    private final MetricsCollector metrics;
    private final MetricRetryLogic retryLogic;
    /**
     * The latest attempt's connection, published before the cancel check in send() so that
     * cancel() on another thread can disconnect it.
     */
    private volatile HttpURLConnection connection;
    /**
     * Set only by cancel(); volatile so the background thread sees it between steps without
     * locking.
     */
    private volatile boolean cancelled;

    public AuthRequest(final Context context, final RequestContext requestContext, final AuthCallback callback,
            final AuthSession2 session, final MetricsCollector metrics) {
        // The null parser leaves parsing to the callback; the background job starts only after the
        // delegated constructor has set every field.
        this(context, requestContext, callback, session, metrics, null);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                sendAndStream();
            }
        });
    }

    private AuthRequest(final Context context, final RequestContext requestContext, final AuthCallback callback,
            final AuthSession2 session, final MetricsCollector metrics, final ResponseParser parser) {
        this.requestContext = requestContext;
        this.callback = callback;
        this.session = session;
        this.metrics = metrics;
        this.retryLogic = new MetricRetryLogic(context, parser);
    }

    public static Object execute(final Context context, final RequestContext requestContext,
            final ResponseParser parser, final AuthSession2 session, final MetricsCollector metrics)
            throws IOException, ParseErrorException {
        final HttpURLConnection conn = new AuthRequest(context, requestContext, null, session, metrics, parser).send();
        try {
            final InputStream body = bodyOf(conn);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A null error stream (a status of 400 or more with no body) yields an empty byte
            // array for the parser.
            if (body != null) {
                final byte[] buffer = new byte[4096];
                for (int n; (n = body.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return parser.parseResponse(headersOf(conn), bytes.toByteArray());
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
        // Read once into a local so the check and the disconnect see the same connection;
        // disconnecting can make a blocked read fail with an IOException, which sendAndStream then
        // ignores because cancelled is already set.
        final HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void sendAndStream() {
        HttpURLConnection conn = null;
        try {
            conn = send();
            // A 401 ends the exchange with onComplete alone: no headers or body are delivered.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (!cancelled) {
                    callback.onComplete();
                }
                return;
            }
            final HeaderStore headers = headersOf(conn);
            if (cancelled) {
                return;
            }
            callback.onResult(headers);
            final InputStream body = bodyOf(conn);
            final byte[] buffer = new byte[4096];
            // body is null when an error status came with no body; then no chunks are sent and
            // onStart still follows.
            for (int n; body != null && (n = body.read(buffer)) != -1; ) {
                if (cancelled) {
                    return;
                }
                // each chunk gets its own array: a relay may hand it on to another thread
                callback.onData(Arrays.copyOf(buffer, n), n);
            }
            if (!cancelled) {
                callback.onStart();
            }
        } catch (final IOException e) {
            // A cancelled request also fails with IOException, from send() or from the
            // disconnected stream, so this check keeps a cancellation from being reported as a
            // network error.
            if (!cancelled) {
                ErrorLogger.warn(TAG, "Request to %s failed: %s", requestContext.getUrl(), e);
                callback.onNetworkError();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Sends the request until the retry logic is content or the attempts run out; returns the connection
    // whose response stands.
    private HttpURLConnection send() throws IOException {
        for (int attempt = 0; ; attempt++) {
            final HttpURLConnection conn = UrlConnectionFactory.openConnection(requestContext.getUrl(),
                    session == null ? null : session.getAuthenticationMethod());
            connection = conn;
            if (cancelled) {
                conn.disconnect();
                throw new IOException("Request cancelled");
            }
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(requestContext.getMethod());
            if (requestContext.getBody() != null) {
                try {
                    writeBody(conn, requestContext.getBody());
                } catch (final IOException e) {
                    // the retry logic meets the same failure when it reads the response
                }
            }
            final RetryLogic.RetryResult result = retryLogic.checkResponse(conn, attempt, metrics);
            // Example with MAX_ATTEMPTS = 3: attempts 0 and 1 are not last and attempt 2 is; a
            // cancel makes the current attempt the last whatever its number.
            final boolean lastAttempt = attempt + 1 >= RetryLogic.MAX_ATTEMPTS || cancelled;
            // A response is kept when it has no exception and either no server error or no
            // attempts left, so on the final attempt the caller reads the server's error response
            // instead of getting an exception.
            if (result.getException() == null && (result.getServerError() == null || lastAttempt)) {
                return conn;
            }
            // Here on the last attempt the result carries an exception, since the server-error
            // case has already returned above.
            conn.disconnect();
            if (lastAttempt) {
                throw result.getException();
            }
        }
    }

    private static void writeBody(final HttpURLConnection conn, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml");
        // Sends the exact UTF-8 byte count as Content-Length and streams the body without
        // buffering it in the connection.
        conn.setFixedLengthStreamingMode(bytes.length);
        final OutputStream out = conn.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static HeaderStore headersOf(final HttpURLConnection conn) throws IOException {
        final HeaderStore headers = new HeaderStore();
        for (final Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            // The null key is the HTTP status line, not a header; repeated values of one header
            // are merged into one comma-separated value.
            if (header.getKey() != null) {
                headers.addHeader(header.getKey(), String.join(", ", header.getValue()));
            }
        }
        // HeaderStore keeps the HTTP status (default 200): AuthenticatedResponseHandler reads it
        headers.setStatusCode(conn.getResponseCode());
        return headers;
    }

    private static InputStream bodyOf(final HttpURLConnection conn) throws IOException {
        // Statuses of 400 or more use the error stream, since getInputStream throws for them;
        // getErrorStream may return null, which both callers handle.
        return conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
    }
}
