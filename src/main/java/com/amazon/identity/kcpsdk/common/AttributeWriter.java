/*
 * Sets one named attribute on a DOM element: the name and value are captured at construction and
 * written only when apply runs.
 */
package com.amazon.identity.kcpsdk.common;

import org.w3c.dom.Element;

public class AttributeWriter extends ElementWriter
{
    private final String attributeName;
    private final String mValue;

    public AttributeWriter(String attributeName, String value) {
        this.attributeName = attributeName;
        this.mValue = value;
    }

    @Override
    void apply(Element element) {
        element.setAttribute(this.attributeName, this.mValue);
    }
}
