package com.amazon.client.metrics.configuration;

/**
 * Enum value reflecting the type of Transport construct that will be initialized.
 * <p>
 * HTTP - Data is sent over http
 * OUTPUT_STREAM - Data is written to an OutputStream
 */
public enum TransportType {
    HTTP ("Http"),
    OUTPUT_STREAM ("OutputStream");

    private final String mName;

    TransportType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
    
    /**
     * Matches the display name case-insensitively, so "outputstream" parses but "OUTPUT_STREAM"
     * does not. A null name matches nothing and throws.
     */
    public static TransportType fromString(String name) throws MetricsConfigurationException {
        TransportType[] transportTypes = TransportType.values();
        for (TransportType transportType : transportTypes) {
            if (transportType.getName().equalsIgnoreCase(name)) {
                return transportType;
            }
        }
        throw new MetricsConfigurationException(name + " is not a valid TransportType");
    }
}
