/*
 * Null-tolerant helpers for reading and converting Android Bundles. Three of them return null for
 * a null bundle; nonNullBundle substitutes an empty one, and stringifyEnums needs a non-null
 * bundle.
 */
package com.amazon.identity.auth.device.utils;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class BundleUtils
{
    /**
     * The caller's own bundle comes back unchanged when present, so later edits affect it.
     */
    public static Bundle nonNullBundle(final Bundle bundle) {
        if (bundle != null) {
            return bundle;
        }
        return new Bundle();
    }
    
    public static Map<String, String> toStringMap(final Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // Only String values are copied. Other types and null values fail the instanceof check and
        // are dropped.
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        for (final String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            if (value instanceof String) {
                hashMap.put(key, (String)value);
            }
        }
        return hashMap;
    }
    
    public static String getDirectedId(final Bundle bundle) {
        return bundle == null ? null : bundle.getString("com.amazon.dcp.sso.property.account.acctId");
    }
    
    public static String bundleToString(final Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder("[");
        for (final String key : bundle.keySet()) {
            // Values print through their own toString, and null values print as "null".
            sb.append(key).append("=").append(bundle.get(key)).append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
    
    public static void stringifyEnums(final Bundle bundle) {
        // Throws on a null bundle. Each Enum value is replaced under the same key by its toString
        // text.
        for (final String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            if (value instanceof Enum) {
                bundle.putString(key, value.toString());
            }
        }
    }
}
