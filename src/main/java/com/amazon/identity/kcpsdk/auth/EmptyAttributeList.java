/*
 * Fixes the inherited attribute list to an empty list from Collections.emptyList().
 */
package com.amazon.identity.kcpsdk.auth;

import java.util.Collections;

public class EmptyAttributeList extends AttributeList
{
    public EmptyAttributeList()
    {
        super(Collections.emptyList());
    }
}
