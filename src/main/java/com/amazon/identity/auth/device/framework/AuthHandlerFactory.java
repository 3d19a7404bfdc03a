/*
 * Builds cancelable, asynchronous authenticated requests. executeAsync wraps a web response parser
 * in a ParserAdapter and passes it to createSession. createSession pairs it with the listener in
 * an AuthResponseDispatcher and returns a MainThreadRelay bound to the factory's AuthSession2. The
 * credentials and session are kept across calls and replaced together when the credentials need a
 * refresh, so every relay created afterwards uses the new session. The synchronous execute path
 * always throws.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.device.credentials.CredentialsFactory;
import com.amazon.identity.auth.device.credentials.DeviceCredentials;
import com.amazon.identity.kcpsdk.auth.AuthListener;
import com.amazon.identity.kcpsdk.auth.AuthResponseDispatcher;
import com.amazon.identity.kcpsdk.auth.Cancelable;
import com.amazon.identity.kcpsdk.auth.ParserAdapter;
import com.amazon.identity.kcpsdk.auth.ParseErrorException;
import com.amazon.identity.kcpsdk.auth.RequestExecutor;
import com.amazon.identity.kcpsdk.auth.ResponseParser;
import com.amazon.identity.kcpsdk.common.RequestContext;
import com.amazon.identity.kcpsdk.common.ResponseProcessor;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import java.io.IOException;

public class AuthHandlerFactory
    implements RequestExecutor
{
    private Context mContext = null;
    /**
     * Shared by every relay this factory creates, until a credential refresh replaces it with a
     * new session.
     */
    private com.amazon.identity.kcpsdk.auth.AuthSession2 authSession = null;
    private DeviceCredentials credentials = null;
    private final MetricsCollector metricsCollector;

    /**
     * The relay is returned as a Cancelable, so the caller can abort the request it starts.
     */
    @Override
    public Cancelable executeAsync(final RequestContext requestContext, WebResponseParser webResponseParser, final AuthListener listener) {
        return this.createSessionFromParser(requestContext, webResponseParser, listener);
    }

    /**
     * The session is built at once from the given credentials.
     */
    public AuthHandlerFactory(final Context context, final DeviceCredentials deviceCredentials, final MetricsCollector metricsCollector) {
        this.mContext = context;
        this.credentials = deviceCredentials;
        this.authSession = new com.amazon.identity.kcpsdk.auth.AuthSession2(this.credentials);
        this.metricsCollector = metricsCollector;
    }

    /**
     * Looks up credentials for the directed ID and delegates to the main constructor.
     */
    public AuthHandlerFactory(final Context context, final String directedId, final MetricsCollector metricsCollector) {
        this(context, CredentialsFactory.getCredentials(context, directedId), metricsCollector);
    }

    public MainThreadRelay createSession(final RequestContext requestContext, final ResponseProcessor responseProcessor, final AuthListener authListener) {
        // Stale credentials are replaced and the session rebuilt, keeping its flag.
        if (this.credentials != null && this.credentials.needsRefresh()) {
            // The replacement comes from getDefaultCredentials, which takes only the context.
            this.credentials = CredentialsFactory.getDefaultCredentials(this.mContext);
            final boolean sessionFlag = this.authSession.getSessionFlag();
            this.authSession = new com.amazon.identity.kcpsdk.auth.AuthSession2(this.credentials);
            this.authSession.setSessionFlag(sessionFlag);
        }
        // The request context's validate-authentication setting goes to the dispatcher along with
        // the processor and listener.
        return new MainThreadRelay(this.mContext, requestContext, new AuthResponseDispatcher(responseProcessor, authListener, requestContext.getValidateAuthentication()), this.authSession, this.metricsCollector);
    }

    /**
     * Adapts a WebResponseParser into the ResponseProcessor that createSession expects;
     * executeAsync calls only this.
     */
    public MainThreadRelay createSessionFromParser(final RequestContext requestContext, final WebResponseParser webResponseParser, final AuthListener authListener) {
        return this.createSession(requestContext, new ParserAdapter(webResponseParser), authListener);
    }

    @Override
    public Object execute(RequestContext requestContext, ResponseParser responseParser)
        throws IOException,
               ParseErrorException
    {
        // Only the asynchronous path is supported: every synchronous call fails with an unchecked
        // exception, whatever its arguments.
        throw new RuntimeException("This should not be called!");
    }
}
