/*
 * Drives the request stack end to end against a local ReplacementServer. It covers
 * AuthHandlerFactory for asynchronous calls reported to an AuthListener, AuthRequestFactory for a
 * synchronous call, and MetricRetryLogic for retry decisions. Before each test the server starts,
 * its host and port go into the host system property so the registration endpoint resolves to it,
 * and an account is signed in; afterwards the property is cleared and the server stopped. Listener
 * records callbacks while pumping the main looper, and Metrics records stopped timer names and
 * summed counters for the asserts.
 */
package com.amazon.identity.kcpsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.SigninOption;

import com.amazon.identity.auth.device.credentials.CredentialsFactory;
import com.amazon.identity.auth.device.env.EnvironmentUtils;
import com.amazon.identity.auth.device.framework.AuthHandlerFactory;
import com.amazon.identity.auth.device.framework.MetricsCollector;
import com.amazon.identity.auth.device.framework.RetryLogic;
import com.amazon.identity.kcpsdk.common.HeaderStore;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.RequestContext;
import com.amazon.identity.platform.metric.MetricTimer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * One collector is shared by every executor in a test, so timers and counters from several
     * requests add up.
     */
    private final Metrics mMetrics = new Metrics();
    private ReplacementServer mServer;
    private String mAccount;

    @Before
    public void setUp() throws IOException {
        mServer = ReplacementServer.start();
        System.setProperty("com.amazon.identity.auth.host", mServer.httpUrl().substring("http://".length()));
        mAccount = signIn(mContext);
    }

    @After
    public void tearDown() {
        System.clearProperty("com.amazon.identity.auth.host");
        mServer.stop();
    }

    @Test
    public void deregistrationIsSentAndItsResultReachesTheListenerOnTheMainThread() throws Exception {
        Listener listener = new Listener();
        // executeAsync returns at once, and the result arrives through the listener that await
        // drives.
        new AuthHandlerFactory(mContext, mAccount, mMetrics).executeAsync(request("/auth/deregister"),
                new DeregisterResponseParser(), listener);

        Object result = listener.await();
        assertTrue(result instanceof DeregisterResult);
        assertNull(((DeregisterResult) result).getError());
        // Every callback must have run on the main looper.
        assertTrue(listener.mOnMainThread);
        // One timer records response code 200, and an attempt count of 1 shows there was no retry.
        assertEquals(Collections.singletonList("ResponseCode:127.0.0.1/auth/deregister:200"), mMetrics.mTimers);
        assertEquals(1.0, mMetrics.mCounters.get("Attempts:127.0.0.1/auth/deregister"), 0);
    }

    @Test
    public void authenticationFailuresReachTheListener() throws Exception {
        AuthHandlerFactory executor = new AuthHandlerFactory(mContext, mAccount, mMetrics);
        // The first deregistration succeeds; the second is refused. The ternary maps a
        // DeregisterResult to "success" and otherwise compares the recorded event string.
        for (String expected : new String[] {"success", "authenticationFailed"}) {
            // once deregistered, the device's credentials are refused in a 500 reply (tried again, 3 attempts)
            Listener listener = new Listener();
            executor.executeAsync(request("/auth/deregister"), new DeregisterResponseParser(), listener);
            assertEquals(expected, listener.await() instanceof DeregisterResult ? "success" : listener.await());
        }
        // subList(1, ...) skips the first request's 200 timer, leaving three 500 timers from the
        // attempts on the refused call.
        assertEquals(Collections.nCopies(3, "ResponseCode:127.0.0.1/auth/deregister:500"),
                mMetrics.mTimers.subList(1, mMetrics.mTimers.size()));

        // no credentials for an account that is not the local one: HTTP 401
        Listener anonymous = new Listener();
        // An account other than the signed-in one has no credentials, so the reply is 401 and the
        // listener hears onAuthenticationFailed.
        new AuthHandlerFactory(mContext, "another-account", mMetrics).executeAsync(request("/auth/deregister"),
                new DeregisterResponseParser(), anonymous);
        assertEquals("authenticationFailed", anonymous.await());
    }

    @Test
    public void networkAndParseErrorsReachTheListenerAndACancelledRequestIsSilent() throws Exception {
        AuthHandlerFactory executor = new AuthHandlerFactory(mContext, mAccount, mMetrics);
        Listener unknownPath = new Listener();
        // The reply from an unknown path does not parse, which arrives as onStart and is recorded
        // as "parseError".
        executor.executeAsync(request("/auth/unknown"), new DeregisterResponseParser(), unknownPath);
        assertEquals("parseError", unknownPath.await());

        // Binding a free loopback port and closing it leaves a port with nothing listening, so the
        // connection is refused and reported through onCancel.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        Listener unreachable = new Listener();
        executor.executeAsync(new RequestContext(new URL("http://127.0.0.1:" + closed.getLocalPort() + "/auth/x"),
                "POST", "<request/>", true), new DeregisterResponseParser(), unreachable);
        assertEquals("networkError", unreachable.await());
        // The network error counter is keyed by host and path.
        assertTrue(mMetrics.mCounters.containsKey("NetworkError:127.0.0.1/auth/x"));

        // This socket accepts the connection but never answers, which keeps the request in flight.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Listener cancelled = new Listener();
            Cancelable request = executor.executeAsync(new RequestContext(new URL("http://127.0.0.1:"
                    + silent.getLocalPort() + "/auth/x"), "POST", "<request/>", true), new DeregisterResponseParser(), cancelled);
            try (Socket connection = silent.accept()) {
                // Cancelling while connected; reading until end of stream or an exception waits
                // for the client to drop the socket, bounded by the 5 second timeout.
                request.cancel();
                connection.setSoTimeout(5000);
                while (connection.getInputStream().read() != -1) {
                    // the request is read until the client drops the connection
                }
            } catch (IOException dropped) {
                // dropped by a reset
            }
            // The pause gives the worker time to post any callback, and idle then runs it; an
            // empty list shows a cancelled request reports nothing.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cancelled.mEvents.isEmpty());
        }
    }

    @Test
    public void executeSendsTheRequestAndParsesTheResponseSynchronously() throws Exception {
        // The session uses the default credentials of the account signed in during setUp.
        AuthRequestFactory executor = new AuthRequestFactory(mContext,
                new AuthSession2(CredentialsFactory.getDefaultCredentials(mContext)), mMetrics);
        Object result = executor.execute(request("/auth/deregister"), new ResponseParser() {
            @Override
            public Object parseResponse(HeaderStore headers, byte[] body) throws ParseErrorException {
                DeregisterResponseParser parser = new DeregisterResponseParser();
                parser.parseHeaders(headers);
                // The whole body is fed in one call, and a finishParse result other than no-error
                // is rethrown as ParseErrorException.
                parser.parseBody(body, body.length);
                if (parser.finishParse() != ParseError.ParseErrorNoError) {
                    throw new ParseErrorException(parser.getParseError());
                }
                return parser.getParsedResult();
            }

            @Override
            public String readErrorMessage(HttpURLConnection connection) {
                // No error text is needed for this reply.
                return null;
            }
        });
        assertNull(((DeregisterResult) result).getError());
    }

    @Test
    public void serverErrorsAreRetriedAndRetriedRequestsCounted() throws Exception {
        MetricRetryLogic retryLogic = new MetricRetryLogic(mContext, null);
        // A 503 on attempt 0 is classed as a server internal error.
        assertEquals(RetryLogic.RetryErrorMessageFromServerSide.ServerInternalError,
                retryLogic.checkResponse(answering(503), 0, mMetrics).getServerError());
        // A 404 on attempt 1 carries neither a server error nor an exception. Both checks count as
        // attempts (2.0), and only the one with attempt index 1 counts as retried; host/path comes
        // from the URL of the fake connection.
        RetryLogic.RetryResult notRetried = retryLogic.checkResponse(answering(404), 1, mMetrics);
        assertNull(notRetried.getServerError());
        assertNull(notRetried.getException());
        assertEquals(2.0, mMetrics.mCounters.get("Attempts:host/path"), 0);
        assertEquals(1.0, mMetrics.mCounters.get("RetriedRequest:host/path"), 0);
    }

    // Signs in through the sign-in stand-in: its account is the one with credentials.
    public static String signIn(Context context) {
        // Sign-in goes through the web view option with callbacks that ignore the outcome; idling
        // the main looper afterwards lets registration finish before getAccount reads the account.
        new MAPAccountManager(context).registerAccountWithUI(null, SigninOption.WebviewSignin, new Bundle(), new Callback() {
            @Override
            public void onSuccess(Bundle result) {
            }

            @Override
            public void onError(Bundle error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return new MAPAccountManager(context).getAccount();
    }

    private RequestContext request(String path) throws IOException {
        // Builds a POST to the resolved registration endpoint with a fixed deregister body.
        return new RequestContext(new URL("http://" + EnvironmentUtils.getInstance().getRegistrationEndpoint() + path),
                "POST", "<request><deregister_device/></request>", true);
    }

    private static HttpURLConnection answering(final int code) throws IOException {
        // A connection that answers with a fixed status code and never touches the network;
        // connect and disconnect do nothing.
        return new HttpURLConnection(new URL("http://host/path")) {
            @Override
            public int getResponseCode() {
                return code;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }

    // What an AuthListener is told; the parse error comes as onStart, the network error as onCancel.
    static class Listener implements AuthListener {
        /**
         * The list is synchronized because callbacks may be added from other threads.
         * mOnMainThread latches false through &= if any callback ran off the main looper.
         */
        final List<Object> mEvents = Collections.synchronizedList(new ArrayList<>());
        boolean mOnMainThread = true;

        private void add(Object event) {
            mOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
            mEvents.add(event);
        }

        @Override
        public void onSuccess(Object result) {
            add(result);
        }

        @Override
        public void onCancel() {
            add("networkError");
        }

        @Override
        public void onStart() {
            add("parseError");
        }

        @Override
        public void onAuthenticationFailed() {
            add("authenticationFailed");
        }

        // Runs the main looper until the first event arrives.
        Object await() throws InterruptedException {
            // Runs up to 1000 rounds of idle plus a 10 ms sleep, about 10 seconds. If nothing
            // arrives, get(0) throws and fails the test. Only the first event is returned; later
            // ones stay in mEvents.
            for (int i = 0; i < 1000 && mEvents.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return mEvents.get(0);
        }
    }

    // Keeps the names of the stopped timers and the counters.
    static class Metrics implements MetricsCollector {
        final List<String> mTimers = Collections.synchronizedList(new ArrayList<>());
        final Map<String, Double> mCounters = new ConcurrentHashMap<>();

        @Override
        public MetricTimer createTimer(final String name) {
            return new MetricTimer() {
                private String mName = name;

                @Override
                public void recordTime() {
                }

                @Override
                public void setName(String newName) {
                    mName = newName;
                }

                @Override
                public void stop() {
                    mTimers.add(mName);
                }
            };
        }

        @Override
        public void incrementCounter(String name, double delta) {
            // merge stores the first delta for a name as is and adds later deltas to it.
            mCounters.merge(name, delta, Double::sum);
        }
    }
}
