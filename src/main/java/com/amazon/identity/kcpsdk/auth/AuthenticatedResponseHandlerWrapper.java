package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.WebResponseParser;

// The ResponseProcessor of a parser whose response may hide an authentication error: the dispatcher
// puts the AuthenticatedResponseHandler beside it when the RequestContext asks for that check.
public class AuthenticatedResponseHandlerWrapper extends ParserAdapter {

    public AuthenticatedResponseHandlerWrapper(final WebResponseParser parser) {
        super(parser);
    }
}
