package com.amazon.weblab.mobile.settings;

/**
 * The weblab service endpoints. The host of an endpoint can be replaced with the system property
 * {@value #HOST_PROPERTY} ("host[:port]").
 */
public enum MobileWeblabServiceEndpoint {
    PROD("weblab-service.amazon.com");

    public static final String HOST_PROPERTY = "com.amazon.weblab.mobile.host";

    private final String mDefaultHost;

    MobileWeblabServiceEndpoint(String defaultHost) {
        mDefaultHost = defaultHost;
    }

    /**
     * @return the authority requests are sent to
     */
    public String getBasePath() {
        return System.getProperty(HOST_PROPERTY, mDefaultHost);
    }
}
