/*
 * Keeps the names as a read-only view: callers cannot change them through it, but later changes to
 * the passed list still show.
 */
package com.amazon.identity.kcpsdk.auth;

import java.util.Collections;
import java.util.List;

public class AttributeList
{
    private final List<String> attributeNames;

    public AttributeList(final List<String> attributeNames)
    {
        this.attributeNames = Collections.unmodifiableList(attributeNames);
    }

    public List<String> getAttributeNames()
    {
        return attributeNames;
    }
}
