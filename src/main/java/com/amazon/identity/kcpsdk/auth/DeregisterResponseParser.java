/*
 * Parses a device deregistration response. Body bytes are appended to a buffer as they arrive
 * through handleBody, and endParse reads the buffer as an XML document. An unreadable body sets a
 * malformed-body parse error and leaves the result null; otherwise a DeregisterResult is stored.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ErrorChecker;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseBodyBuffer;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import org.w3c.dom.Document;

public class DeregisterResponseParser extends WebResponseParser {

	private final ResponseBodyBuffer bodyBuffer = new ResponseBodyBuffer();
	private DeregisterResult result;

	public DeregisterResponseParser() {
		super(DeregisterResponseParser.class.getName());
	}

	public DeregisterResult getResult() {
		return result;
	}

	@Override
	protected void handleBody(final byte[] bytes, final long length) {
		bodyBuffer.append(bytes, length);
	}

	/**
	 * Parses the buffered body into the deregistration result.
	 */
	@Override
	protected void endParse() {
		// now parse the body
		final Document document = bodyBuffer.getDocument();
		if (document == null) {
			setParseError(ParseError.ParseErrorMalformedBody);
		} else {
			final DeregisterResult deregisterResult = new DeregisterResult();
			// Any error ErrorChecker finds becomes the single failed error type, so its details
			// are not kept; with no error found, the result carries a null error.
			if (ErrorChecker.findError(document) != null) {
				deregisterResult
				.setError(new DeregisterError(
						DeregisterDeviceErrorType.DeregisterDeviceErrorTypeFailed));
			}

			result = deregisterResult;
		}
	}

	@Override
	public Object getParsedResult() {
		return getResult();
	}
}
