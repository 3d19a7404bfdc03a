package com.amazon.identity.kcpsdk.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Collects a response body and reads it as XML.
public class ResponseBodyBuffer {
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

    public void append(final byte[] buffer, final long length) {
        mBody.write(buffer, 0, (int) length);
    }

    // The body as an XML document, or null when it is not well-formed XML.
    public Document getDocument() {
        try {
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // reports by throwing, prints nothing
            return builder.parse(new ByteArrayInputStream(mBody.toByteArray()));
        } catch (final SAXException | IOException | ParserConfigurationException e) {
            return null;
        }
    }
}
