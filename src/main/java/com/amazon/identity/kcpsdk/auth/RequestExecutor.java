/*
 * Runs a request synchronously, returning the parsed object or throwing on I/O or parse failure,
 * or asynchronously with listener callbacks and a Cancelable handle.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.RequestContext;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import java.io.IOException;

public interface RequestExecutor {
	public Object execute(RequestContext requestContext,
			ResponseParser responseParser) throws IOException,
			ParseErrorException;

	public Cancelable executeAsync(RequestContext requestContext,
			WebResponseParser responseParser, AuthListener listener);
}
