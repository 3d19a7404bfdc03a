package com.amazon.identity.kcpsdk.common;

import org.w3c.dom.Document;

// A ResponseBodyBuffer under the name its XML users give it.
public class XmlResponseBuffer extends ResponseBodyBuffer {

    public Document toDocument() {
        return getDocument();
    }
}
