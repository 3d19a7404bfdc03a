/*
 * Maps configuration names to network types; fromString matches names without regard to case, so
 * "wifi" gives WIFI.
 */
package com.amazon.client.metrics.configuration;

/**
 * Types of networks used for network communications.
 */
public enum NetworkType {
    WIFI ("Wifi"),
    ETHERNET ("Ethernet"),
    WAN ("Wan");

    private final String mName;

    NetworkType (String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
    
    public static NetworkType fromString(String name) throws MetricsConfigurationException {
        NetworkType[] networkTypes = NetworkType.values();
        for (NetworkType networkType : networkTypes) {
            // equalsIgnoreCase returns false for null, so a null name matches no constant and
            // reaches the throw with message "null is not a valid NetworkType".
            if (networkType.getName().equalsIgnoreCase(name)) {
                return networkType;
            }
        }
        throw new MetricsConfigurationException(name + " is not a valid NetworkType");
    }
}
