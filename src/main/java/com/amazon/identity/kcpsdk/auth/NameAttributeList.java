/*
 * Fixes the inherited attribute list to "given_name" then "name", in that order.
 */
package com.amazon.identity.kcpsdk.auth;

import java.util.Arrays;

public class NameAttributeList extends AttributeList
{
    public NameAttributeList()
    {
        super(Arrays.asList("given_name", "name"));
    }
}
