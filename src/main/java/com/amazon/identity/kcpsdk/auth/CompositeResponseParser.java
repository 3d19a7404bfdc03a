/*
 * Feeds one response to a primary processor and to an authentication-error handler side by side.
 * It reports the primary processor's error when it has one, and the handler's error otherwise.
 * Headers must be passed first, because they decide whether the handler looks at the body at all.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.HeaderStore;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseProcessor;

public class CompositeResponseParser implements ResponseProcessor {
    private ResponseProcessor primaryParser;
    private AuthenticatedResponseHandler authParser;

    public CompositeResponseParser(ResponseProcessor innerParser) {
        primaryParser = innerParser;
        authParser = new AuthenticatedResponseHandler<>();
    }

    @Override
    public void processHeaders(HeaderStore headers) {

        {
            // The primary processor is optional; a null one leaves the result null and keeps its
            // error out of the choice.
            if (primaryParser != null) {
                primaryParser.processHeaders(headers);
            }
        }

        {                
            authParser.parseHeaders(headers);
        }        
    }

    @Override
    public ParseError processBody(byte[] buffer, int length) {
        if(primaryParser!=null && primaryParser.shouldProcess()) {
            // The error this returns is not used here; getProcessError asks the processor again.
            primaryParser.processBody(buffer, length);
        }
        
        {
            if(authParser.shouldParse()) {
                authParser.parseBody(buffer, length);
            }

            {            
                return getProcessError();
            }
        }
    }

    @Override
    public ParseError finishProcessing() {
        if(primaryParser!=null) {
            primaryParser.finishProcessing();
        }
        // Both are finished in turn, primary first, so the handler's endParse runs after the
        // primary has seen the whole body.
        authParser.finishParse();
        
        return getProcessError();
    }

    @Override
    public boolean shouldProcess() {
        return (primaryParser != null && primaryParser.shouldProcess()) || authParser.shouldParse();
    }

    @Override
    public ParseError getProcessError() {
        return (primaryParser!=null && primaryParser.getProcessError() != ParseError.ParseErrorNoError) ? primaryParser.getProcessError()  : authParser.getParseError();
    }

    @Override
    public Object getResult() {
        return primaryParser == null ? null : primaryParser.getResult();
    }

    public boolean getUseInnerError() {
        return authParser.getUseInnerError();
    }
}
