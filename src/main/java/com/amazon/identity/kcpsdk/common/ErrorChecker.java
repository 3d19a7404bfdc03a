package com.amazon.identity.kcpsdk.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Finds the error in a reply of the registration service: an {@code <error>} child of the root element,
 * with the error's {@code <code>}, e.g.
 * {@code <response><error><code>InternalError</code><message>...</message></error></response>}.
 */
public final class ErrorChecker {

    private ErrorChecker() {
    }

    // The reply's error, or null when it has none.
    public static FIRSError findError(final Document document) {
        final Element error = XmlElements.getChildElement(document.getDocumentElement(), "error");
        if (error == null) {
            return null;
        }
        final String code = XmlElements.getText(XmlElements.getChildElement(error, "code"));
        return new FIRSError("InternalError".equals(code) ? FIRSErrorType.FIRSErrorTypeInternalError
                : FIRSErrorType.FIRSErrorTypeUnrecognized);
    }
}
