/*
 * Builds authenticated web requests that share one context, session and metrics collector, all
 * given at construction. Asynchronous calls wrap the parser and pair it with the listener in a
 * dispatcher, then return the new request as a cancel handle. Synchronous calls go straight to the
 * static request executor and return its parsed result.
 */
package com.amazon.identity.kcpsdk.auth;

import android.content.Context;

import com.amazon.identity.auth.device.framework.MetricsCollector;
import com.amazon.identity.kcpsdk.common.RequestContext;
import com.amazon.identity.kcpsdk.common.ResponseProcessor;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import java.io.IOException;

public class AuthRequestFactory implements RequestExecutor {
    private final Context mContext;
    private final MetricsCollector metricsCollector;
    private AuthSession2 authSession = null;

    public AuthRequestFactory(Context context, AuthSession2 authSession, MetricsCollector metricsCollector) {
        this.authSession = authSession;
        mContext = context;
        this.metricsCollector = metricsCollector;
    }

    @Override
    public Cancelable executeAsync(RequestContext requestContext, WebResponseParser responseParser,
            AuthListener authListener) {
        // The wrapper lets executeAsync reuse executeNoRetry, which takes a ResponseProcessor
        // rather than a WebResponseParser.
        AuthenticatedResponseHandlerWrapper authenticatedResponseHandlerWrapper = new AuthenticatedResponseHandlerWrapper(responseParser);
        return executeNoRetry(requestContext, authenticatedResponseHandlerWrapper, authListener);
    }

    public Cancelable executeNoRetry(RequestContext requestContext, ResponseProcessor responseHandler,
            AuthListener authListener) {
        // The request context's validate-authentication flag is read once, here, when the
        // dispatcher is built.
        AuthResponseDispatcher authResponseDispatcher = new AuthResponseDispatcher(responseHandler, authListener,
                requestContext.getValidateAuthentication());
        return new AuthRequest(mContext, requestContext, authResponseDispatcher, authSession, metricsCollector);
    }

    @Override
    public Object execute(RequestContext requestContext, ResponseParser responseParser) throws IOException, ParseErrorException {
        return AuthRequest.execute(mContext, requestContext, responseParser, authSession,
                metricsCollector);
    }
}
