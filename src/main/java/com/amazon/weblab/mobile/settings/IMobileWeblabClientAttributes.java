package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.TooManyRegisteredWeblabsException;

import java.util.Map;

/**
 * Describes the application a weblab client works for, and the weblabs it registered.
 */
public interface IMobileWeblabClientAttributes {

    /**
     * @return the unique name of the client within the application
     */
    String getIdentifier();

    /**
     * @return the application name, sent as header x-client-id
     */
    String getApplicationName();

    String getApplicationVersion();

    MobileWeblabOS getOSName();

    String getOSVersion();

    /**
     * @return the registered weblabs, mapped to their default treatment
     */
    Map<String, String> getWeblabs();

    /**
     * Registers a weblab with its default treatment.
     */
    void addWeblab(String name, String defaultTreatment)
            throws IllegalArgumentException, TooManyRegisteredWeblabsException;

    /**
     * @return extra query parameters sent with every request
     */
    Map<String, String> getClientAttributes();
}
