/*
 * Applies an AttributeWriter and a CDataWriter to an element made with the standard DOM builder,
 * then reads the results back. The CDATA text keeps its < and & exactly as written and is expected
 * as the element's first child.
 */
package com.amazon.identity.kcpsdk.common;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

public class ElementWriterTest {

    @Test
    public void writersApplyAnAttributeAndCData() throws Exception {
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("request");
        new AttributeWriter("version", "2").apply(element);
        new CDataWriter("a < b & c").apply(element);

        assertEquals("2", element.getAttribute("version"));
        assertEquals("a < b & c", ((CDATASection) element.getFirstChild()).getData());
    }
}
