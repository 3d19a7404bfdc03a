package com.amazon.identity.kcpsdk.common;

import com.amazon.identity.auth.device.utils.ErrorLogger;

/**
 * Parses a web response as it streams in: {@link #parseHeaders}, then {@link #parseBody} for each chunk,
 * then {@link #finishParse}. Subclasses get the hooks beginParse, handleBody and endParse and keep one
 * parse error; once it is set the body is no longer parsed.
 */
public abstract class WebResponseParser<T> {
    private static final String TAG = WebResponseParser.class.getName();

    private final String mParserName;
    private ParseError mParseError = ParseError.ParseErrorNoError;
    private boolean mParseBody = true;

    public WebResponseParser(final String parserName) {
        mParserName = parserName;
    }

    public void parseHeaders(final HeaderStore headers) {
        mParseBody = beginParse(headers);
    }

    public ParseError parseBody(final byte[] buffer, final long length) {
        if (shouldParse()) {
            handleBody(buffer, length);
        }
        return mParseError;
    }

    public ParseError finishParse() {
        if (mParseError == ParseError.ParseErrorNoError) {
            endParse();
        }
        return mParseError;
    }

    public boolean shouldParse() {
        return mParseBody && mParseError == ParseError.ParseErrorNoError;
    }

    public ParseError getParseError() {
        return mParseError;
    }

    protected void setParseError(final ParseError parseError) {
        if (parseError != ParseError.ParseErrorNoError) {
            ErrorLogger.warn(TAG, "%s: %s", mParserName, parseError);
        }
        mParseError = parseError;
    }

    // Whether the body is to be parsed.
    protected boolean beginParse(final HeaderStore headers) {
        return true;
    }

    protected abstract void handleBody(byte[] buffer, long length);

    protected abstract void endParse();

    public abstract T getParsedResult();
}
