/*
 * Holds a response's status code and headers, filled by addHeader and setStatusCode and read back
 * by getHeader and getStatusCode. Header lookups ignore case; adding a name twice lists it twice,
 * while the newer value replaces the older one.
 */
package com.amazon.identity.kcpsdk.common;

import com.amazon.identity.auth.device.utils.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HeaderStore
{
    private static final String TAG = HeaderStore.class.getName();
    // Values are keyed by the lower-cased header name; names keep their original case.
    private final Map<String, String> headerValues;
    private final List<String> headerNames;
    private long statusCode;

    public HeaderStore()
    {
        this.headerValues = new HashMap<String, String>();
        this.headerNames = new ArrayList<String>();
        // Stays 200 unless setStatusCode is called.
        this.statusCode = 200L;
    }

    public long getStatusCode() {
        return statusCode;
    }

    public String getHeader(String name)
    {
        // Locale.US lower-casing matches the keys addHeader stores; an unknown name gives null and
        // a null name throws.
        return this.headerValues.get(name.toLowerCase(Locale.US));
    }

    public void setStatusCode(long statusCode) {
        this.statusCode = statusCode;
    }

    public void addHeader(String name, String value)
    {
        // A pair with a null part is logged and dropped, so neither collection changes.
        if ((name == null) || (value == null)) {
            ErrorLogger.error(TAG, "WebResponseHeaders: addHeader: Header cannot be added. Name or value was null.");
        } else {
            this.headerNames.add(name);
            this.headerValues.put(name.toLowerCase(Locale.US), value);
        }
    }
}
