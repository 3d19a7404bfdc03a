/*
 * Collects an authentication response body and, once it is complete, reads it as XML to build an
 * AuthError. The root must be a response element whose error_code and text children give the code
 * and message. The server code is mapped onto local codes, and every unreadable case ends as code
 * 7. The outcome is exposed through getResponse and getParsedResult.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.auth.device.utils.NumberParser;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseBodyBuffer;
import com.amazon.identity.kcpsdk.common.WebResponseParser;
import com.amazon.identity.kcpsdk.common.XmlElements;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthResponseParser extends WebResponseParser {
    private final ResponseBodyBuffer responseBody;
    /**
     * Stays null until endParse succeeds in building a document, and stays null after a malformed
     * body.
     */
    private AuthError response;

    public AuthResponseParser() {
        super(AuthResponseParser.class.getName());
        this.responseBody = new ResponseBodyBuffer();
    }

    public AuthError getResponse() {
        return this.response;
    }

    @Override
    protected void handleBody(byte[] responseBuf, long numBytes) {
        // Only buffers the bytes, because the XML cannot be parsed until the whole body has
        // arrived.
        this.responseBody.append(responseBuf, numBytes);
    }

    @Override
    protected void endParse() {
        AuthError parsedError;
        Document document = this.responseBody.getDocument();
        // A body that does not form a document sets a parse error and leaves response unset.
        if(document == null) {
            this.setParseError(ParseError.ParseErrorMalformedBody);
            return;
        }

        Element root = document.getDocumentElement();
        // A root with any other tag, or no root at all, falls through to the default code-7 error.
        if(root != null && root.getTagName().equals("response")) {
            Element errorCodeElement = XmlElements.getChildElement(root, "error_code");
            Element textElement = XmlElements.getChildElement(root, "text");
            String errorCodeText = XmlElements.getText(errorCodeElement);
            String message = XmlElements.getText(textElement);
            if(errorCodeText == null) {
                parsedError = null;
            }
            else {
                // A non-numeric code such as "abc" gives the fixed message with code 7, dropping
                // the text element.
                Integer errorCode = NumberParser.parseInteger(errorCodeText);
                if(errorCode == null) {
                    parsedError = new AuthError("No response code found.", 7);
                }
                else {
                    // Map the server's error code onto the local codes; unknown codes become 7.
                    int code;
                    switch(errorCode.intValue()) {
                        case 0: {
                            code = errorCode.intValue();
                            break;
                        }
                        case 2: {
                            code = 3;
                            break;
                        }
                        case 4: {
                            code = 5;
                            break;
                        }
                        default: {
                            code = 7;
                            break;
                        }
                    }

                    // For example, error_code 2 with text "denied" yields AuthError("denied", 3),
                    // and error_code 9 yields code 7 with the same text.
                    parsedError = new AuthError(message, code);
                }
            }
        }
        else {
            parsedError = null;
        }

        // A missing error_code, or a wrong root, becomes AuthError with a null message and code 7,
        // so a parsed document always leaves a non-null response.
        this.response = parsedError == null ? new AuthError(null, 7) : parsedError;
    }

    @Override
    public Object getParsedResult() {
        return this.getResponse();
    }
}
