package com.amazon.identity.kcpsdk.common;

import java.net.URL;

// Describes a request to send: where, how, what body (XML, may be null), and whether its response is
// checked for an authentication error hidden in it.
public class RequestContext {
    /**
     * Set once and never changed. A null body means AuthRequest writes no request body and sends
     * no Content-Type.
     */
    private final URL mUrl;
    private final String mMethod;
    private final String mBody;
    private final boolean mValidateAuthentication;

    public RequestContext(final URL url, final String method, final String body, final boolean validateAuthentication) {
        mUrl = url;
        mMethod = method;
        mBody = body;
        mValidateAuthentication = validateAuthentication;
    }

    public URL getUrl() {
        return mUrl;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getBody() {
        return mBody;
    }

    // Whether the response is checked for a hidden authentication error.
    public boolean getValidateAuthentication() {
        return mValidateAuthentication;
    }
}
