package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.HeaderStore;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseProcessor;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

public class ParserAdapter implements ResponseProcessor {
    protected WebResponseParser parser;

    public ParserAdapter(WebResponseParser p) {
        super();
        this.parser = p;
    }

    @Override
    public void parseHeaders(HeaderStore headers) {
        if(this.parser != null) {
            this.parser.parseHeaders(headers);
        }
    }

    @Override
    public ParseError parseBodyChunk(byte[] buf, int numBytes) {
        ParseError result = this.parser != null ? this.parser.parseBodyChunk(buf, numBytes) : null;
        return result;
    }

    @Override
    public ParseError finishParsing() {
        ParseError result = this.parser != null ? this.parser.finishParsing() : null;
        return result;
    }

    @Override
    public boolean shouldParseBody() {
        boolean result = this.parser != null ? this.parser.shouldParseBody() : false;
        return result;
    }

    @Override
    public ParseError getParseError() {
        ParseError result = this.parser != null ? this.parser.getParseError() : null;
        return result;
    }

    @Override
    public Object getParsedResponse() {
        return this.parser != null ? this.parser.getParsedResponse() : null;
    }
}
