/*
 * Inspects a web response to decide whether it carries an authentication error rather than a
 * normal result. The headers pick out suspect responses, and only the body of those is buffered as
 * XML. At the end, the parsed document decides whether this handler's own error or the inner
 * parser's error is reported through setParseError. Each step also forwards to an inner parser
 * when one is present, and getUseInnerError exposes the result of that choice.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.auth.device.utils.ErrorLogger;
import com.amazon.identity.kcpsdk.common.ErrorChecker;
import com.amazon.identity.kcpsdk.common.FIRSError;
import com.amazon.identity.kcpsdk.common.FIRSErrorType;
import com.amazon.identity.kcpsdk.common.HeaderStore;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.WebResponseParser;
import com.amazon.identity.kcpsdk.common.XmlElements;
import com.amazon.identity.kcpsdk.common.XmlResponseBuffer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthenticatedResponseHandler<T> extends WebResponseParser<T> {    
    private static final String TAG = AuthenticatedResponseHandler.class.getName();
    
    /**
     * Set in beginParse from the status and content type; it gates body buffering and the XML
     * check in endParse.
     */
    private boolean authErrorDetected;
    private final XmlResponseBuffer xmlBuffer = new XmlResponseBuffer();
    // Never assigned, so no inner parser is wrapped
    private final WebResponseParser<T> innerParser = null;
    private ParseError innerParseError = ParseError.ParseErrorNoError;
    private ParseError parseError = ParseError.ParseErrorNoError;
    /**
     * Starts true, so a response never flagged as a possible auth error reports the inner error;
     * endParse overwrites it only for flagged responses.
     */
    private boolean useInnerError = true;
    
    public AuthenticatedResponseHandler() {
        super(AuthenticatedResponseHandler.class.getName());
    }

    @Override
    public boolean shouldParse() {
        // The body is wanted if the inner parser wants it or if the headers flagged a possible
        // authentication error.
        return (this.innerParser != null && this.innerParser.shouldParse()) || this.authErrorDetected;
    }
    
    @Override
    protected boolean beginParse(HeaderStore headers) {
        if (innerParser != null) {
            innerParser.parseHeaders(headers);
        }
        long statusCode = headers.getStatusCode();
        String contentType = headers.getHeader("content-type");
        // A status of 500 counts as suspect, and so does a 200 with no content type or exactly
        // text/xml. A 200 with text/xml; charset=UTF-8 does not, because the match is exact.
        this.authErrorDetected = statusCode == 500 || (statusCode == 200 && (contentType == null || "text/xml".equals(contentType)));
        
        if (authErrorDetected) {
            ErrorLogger.debug(TAG, "AuthenticatedResponseHandler: beginParse: Response could be an authentication error. Will try to parse as an authentication error. Status Code: %d Content-Type: %s",
                statusCode, contentType);
        }
        
        return true;
    }

    @Override
    protected void handleBody(byte[] buffer, long length) {
        // Only flagged responses are buffered, and buffering stops once this handler has recorded
        // an error.
        if ((this.parseError == ParseError.ParseErrorNoError) && this.authErrorDetected) {
            xmlBuffer.append(buffer, length);
        }
        if (this.innerParseError == ParseError.ParseErrorNoError && this.innerParser != null && this.innerParser.shouldParse()) {
            this.innerParseError = this.innerParser.parseBody(buffer, length);
        }
    }

    @Override
    protected void endParse() {
        // This local flag shadows the field and is copied to it only inside the flagged branch, so
        // an unflagged response keeps the field's earlier value.
        boolean useInnerError = false;
        if (authErrorDetected) {
            if (this.parseError == ParseError.ParseErrorNoError) {
                Document document = xmlBuffer.toDocument();
                // A body that does not form an XML document is not treated as an authentication
                // error, so the inner parser's outcome is reported.
                if (document == null) {
                    useInnerError = true;
                } else {
                    FIRSError firsError = ErrorChecker.findError(document);
                    // A FIRS error of the internal-error type is taken as an authentication error
                    // outright; any other result, including none, falls through to the
                    // Errors/Error/Code check below.
                    if (firsError == null || firsError.getType() != FIRSErrorType.FIRSErrorTypeInternalError) {
                        boolean isDeviceMasterError = false;
                        Element docElement = document.getDocumentElement();

                        {                        
                            // Looks for an Error child under an Errors root and a Code child under
                            // that; a root with any other tag leaves the flag false.
                            if (docElement != null && docElement.getTagName().equals("Errors")) {
                                Element errorElement = XmlElements.findChild(docElement, "Error");
                                if (errorElement != null) {
                                    Element codeElement = XmlElements.findChild(errorElement, "Code");
                                    if (codeElement != null) {
                                        String errorCode = codeElement.getTextContent();
                                        if ("DEVICE_MASTER_SERVICE_ERROR".equals(errorCode)) {
                                            isDeviceMasterError = true;
                                        }
                                    }
                                }
                            }
                        }

                        // Without the device master code, the response is treated as ordinary, so
                        // the inner error wins.
                        if (!isDeviceMasterError) {
                            useInnerError = true;
                        } else {
                            ErrorLogger.info(TAG, "AuthenticatedResponseHandler: endParse: Server returned an authentication error. You can ignore any malformed response errors from the inner parser.");
                        }
                    } else {
                        ErrorLogger.info(TAG, "AuthenticatedResponseHandler: endParse: Server returned an authentication error. You can ignore any malformed response errors from the inner parser.");
                    }
                }
            } else {
                // If this handler has already recorded an error, the inner parser's error is still
                // what gets reported.
                useInnerError = true;
            }
            this.useInnerError = useInnerError;
        }
        // The inner parser is finished only if it never failed on a body chunk and still wants
        // input.
        if (this.innerParseError == ParseError.ParseErrorNoError && this.innerParser != null && this.innerParser.shouldParse()) {
            this.innerParseError = this.innerParser.finishParse();
        }

        {
            // Example: a 200 text/xml body with root Errors and code DEVICE_MASTER_SERVICE_ERROR
            // sets the flag false, so this handler's own error is reported instead of the inner
            // one.
            setParseError(this.useInnerError ? this.innerParseError : this.parseError);
        }
    }

    @Override
    public T getParsedResult() {
        return this.innerParser == null ? null : this.innerParser.getParsedResult();
    }

    /**
     * Lets callers such as CompositeResponseParser tell whether the reported error came from the
     * inner parser.
     */
    public boolean getUseInnerError() {
        return this.useInnerError;
    }
}
