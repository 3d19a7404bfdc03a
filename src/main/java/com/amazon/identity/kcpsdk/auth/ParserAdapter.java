/*
 * Adapts a WebResponseParser to the ResponseProcessor interface by forwarding each call to the
 * matching parser method. When the wrapped parser is null, header handling does nothing,
 * shouldProcess is false, and the error, body, finish and result calls return null. A caller that
 * compares the process error against ParseErrorNoError, as AuthResponseDispatcher does, therefore
 * treats a null parser as a failed parse.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.HeaderStore;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseProcessor;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

public class ParserAdapter implements ResponseProcessor {
    /**
     * Protected, so subclasses reach the wrapped parser directly.
     */
    protected WebResponseParser parser;

    public ParserAdapter(WebResponseParser parser) {
        super();
        this.parser = parser;
    }

    @Override
    public void processHeaders(HeaderStore headers) {
        if(this.parser != null) {
            this.parser.parseHeaders(headers);
        }
    }

    @Override
    public ParseError processBody(byte[] buf, int numBytes) {
        return this.parser != null ? this.parser.parseBody(buf, numBytes) : null;
    }

    @Override
    public ParseError finishProcessing() {
        return this.parser != null ? this.parser.finishParse() : null;
    }

    @Override
    public boolean shouldProcess() {
        // False for a null parser, so AuthResponseDispatcher never calls processBody in that case.
        return this.parser != null ? this.parser.shouldParse() : false;
    }

    @Override
    public ParseError getProcessError() {
        return this.parser != null ? this.parser.getParseError() : null;
    }

    @Override
    public Object getResult() {
        return this.parser != null ? this.parser.getParsedResult() : null;
    }
}
