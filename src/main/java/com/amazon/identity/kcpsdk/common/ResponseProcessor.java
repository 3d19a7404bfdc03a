package com.amazon.identity.kcpsdk.common;

// Takes a response as it streams in: headers, then body chunks, then the end.
public interface ResponseProcessor {
    void processHeaders(HeaderStore headers);

    ParseError processBody(byte[] buffer, int length);

    ParseError finishProcessing();

    boolean shouldProcess();

    ParseError getProcessError();

    Object getResult();
}
