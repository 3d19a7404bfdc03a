/*
 * Base type for objects that change a DOM element when apply runs.
 */
package com.amazon.identity.kcpsdk.common;

import org.w3c.dom.Element;

public abstract class ElementWriter
{
    abstract void apply(Element element);
}
