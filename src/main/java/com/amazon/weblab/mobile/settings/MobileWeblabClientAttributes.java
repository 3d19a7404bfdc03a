/*
 * Holds the application's description, each part checked non-empty at construction, plus a
 * concurrent map from registered weblab names to default treatments, capped at
 * MAX_REGISTERED_WEBLABS. getWeblabs hands out the live map, so weblabs registered later are
 * visible to anyone holding it. The extra client attributes are always an empty map.
 */
package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.TooManyRegisteredWeblabsException;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attributes of the application using a weblab client.
 */
public class MobileWeblabClientAttributes implements IMobileWeblabClientAttributes {

    /** The most weblabs a client can register. */
    static final int MAX_REGISTERED_WEBLABS = 200;

    private final String mIdentifier;
    private final String mApplicationName;
    private final String mApplicationVersion;
    private final MobileWeblabOS mOS;
    private final String mOSVersion;
    /**
     * A ConcurrentHashMap lets readers iterate while addWeblab writes; it rejects null keys and
     * values, which addWeblab's checks keep out.
     */
    private final Map<String, String> mWeblabs = new ConcurrentHashMap<String, String>();

    /**
     * @param identifier unique name of the client within the application
     * @param applicationName name of the application
     * @param applicationVersion version of the application
     * @param os operating system
     * @param osVersion version of the operating system
     */
    public MobileWeblabClientAttributes(String identifier, String applicationName, String applicationVersion,
            MobileWeblabOS os, String osVersion) {
        checkNotEmpty(identifier, "identifier");
        checkNotEmpty(applicationName, "applicationName");
        checkNotEmpty(applicationVersion, "applicationVersion");
        if (os == null) {
            throw new IllegalArgumentException("os can't be null");
        }
        checkNotEmpty(osVersion, "osVersion");
        mIdentifier = identifier;
        mApplicationName = applicationName;
        mApplicationVersion = applicationVersion;
        mOS = os;
        mOSVersion = osVersion;
    }

    private static void checkNotEmpty(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " can't be null nor empty");
        }
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getApplicationName() {
        return mApplicationName;
    }

    @Override
    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    @Override
    public MobileWeblabOS getOSName() {
        return mOS;
    }

    @Override
    public String getOSVersion() {
        return mOSVersion;
    }

    @Override
    public Map<String, String> getWeblabs() {
        // The live map is returned, not a copy; entries put into it directly go through none of
        // addWeblab's checks.
        return mWeblabs;
    }

    @Override
    public void addWeblab(String name, String defaultTreatment)
            throws IllegalArgumentException, TooManyRegisteredWeblabsException {
        checkNotEmpty(name, "weblab name");
        checkNotEmpty(defaultTreatment, "default treatment");
        // The lock makes the size check and the put one step, so two threads cannot both pass the
        // check at 199 entries and reach 201; it only orders addWeblab calls among themselves.
        synchronized (mWeblabs) {
            // Registering a name that is already there is allowed at the limit and only replaces
            // its default treatment: with 200 weblabs, re-adding a known one succeeds and adding a
            // new one throws.
            if (!mWeblabs.containsKey(name) && mWeblabs.size() >= MAX_REGISTERED_WEBLABS) {
                throw new TooManyRegisteredWeblabsException(
                        "Can't register more than " + MAX_REGISTERED_WEBLABS + " weblabs");
            }
            mWeblabs.put(name, defaultTreatment);
        }
    }

    @Override
    public Map<String, String> getClientAttributes() {
        // Collections.emptyMap is immutable, so callers cannot add attributes through it.
        return Collections.emptyMap();
    }
}
