/*
 * Appends fixed text to a DOM element as a CDATA section.
 */
package com.amazon.identity.kcpsdk.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CDataWriter extends ElementWriter
{
    private final String text;

    public CDataWriter(String text) {
        this.text = text;
    }

    @Override
    void apply(Element element) {
        // Built from the element's owner document so it can be appended there.
        Document doc = element.getOwnerDocument();
        element.appendChild(doc.createCDATASection(this.text));
    }
}
