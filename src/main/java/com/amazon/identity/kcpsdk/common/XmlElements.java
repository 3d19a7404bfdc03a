/*
 * DOM helpers that accept null: a null parent or element gives null, so lookups can be chained
 * across missing elements, as ErrorChecker does.
 */
package com.amazon.identity.kcpsdk.common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlElements {

    private XmlElements() {
    }

    // The first child element with the tag, or null.
    public static Element getChildElement(final Element parent, final String tag) {
        if (parent == null) {
            return null;
        }
        // Only direct children are searched, and text and comment nodes are skipped.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && tag.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Same lookup as getChildElement, under another name.
     */
    public static Element findChild(final Element parent, final String tag) {
        return getChildElement(parent, tag);
    }

    // The element's text, or null for no element.
    public static String getText(final Element element) {
        return element == null ? null : element.getTextContent();
    }
}
