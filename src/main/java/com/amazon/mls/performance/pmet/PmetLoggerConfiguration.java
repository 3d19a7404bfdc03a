package com.amazon.mls.performance.pmet;

/**
 *
 * Encapsulates configuration data for the PMET Logger, such as parameters and global configuration
 * of the logging mechanism
 *
 */
public final class PmetLoggerConfiguration {

    /**
     * The default upload interval is 120 seconds, that is, 2 minutes.
     */
    private static final long DEFAULT_UPLOAD_FREQUENCY_SECONDS = 120;

    private static final String DEFAULT_SOURCE_GROUP =
            "/1/events/com.amazon.mbm.nexus.events.multiapps";

    private static final String PREPROD_SUSHI_SOURCE_GROUP =
            DEFAULT_SOURCE_GROUP + ".preprod";

    /**
     * The prod group is the default group; the preprod group is the default group with ".preprod"
     * appended.
     */
    private static final String PROD_SUSHI_SOURCE_GROUP =
            DEFAULT_SOURCE_GROUP;

    /**
     * A specifier of what sort of stages the application which the PMET Logger is running for
     * officially runs in.
     */
    public enum PmetStage {
        PRE_PROD, PROD
    }

    /* Sushi information */
    private String sourceGroup;
    /**
     * These stay null until they are set. A null marketplace is written as JSON null, and a null
     * app version omits the app-version dimension.
     */
    private String osName;
    private String obfuscatedMarketplace;
    private String appVersion;

    /* Must be larger than 0 ! */
    private long uploadFrequencySeconds;

    /** Lazy initialization of the Global PMET Logger Configuration instance */
    private static class InstanceHolder {
        private static final PmetLoggerConfiguration GLOBAL_PMET_CONFIGURATION =
                new PmetLoggerConfiguration();
    }

    /**
     *
     * @return the Global PMET Logger Configuration instance
     */
    public static PmetLoggerConfiguration getGlobalInstance() {
        return InstanceHolder.GLOBAL_PMET_CONFIGURATION;
    }

    public void setStage(PmetStage pmetStage) {
        // Any stage other than PRE_PROD selects the prod group. setStage and setSourceGroup write
        // the same field, so whichever is called last wins.
        switch (pmetStage) {
            case PRE_PROD:
                sourceGroup = PREPROD_SUSHI_SOURCE_GROUP;
                break;
            default:
                sourceGroup = PROD_SUSHI_SOURCE_GROUP;
        }
    }

    /**
     * This returns the same field as getSourceGroup().
     */
    public String getSushiSourceGroup() {
        return sourceGroup;
    }

    public String getSourceGroup() {
        return sourceGroup;
    }

    public void setSourceGroup(String sourceGroup) {
        this.sourceGroup = sourceGroup;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getObfuscatedMarketplace() {
        return obfuscatedMarketplace;
    }

    public void setObfuscatedMarketplace(String obfuscatedMarketplace) {
        this.obfuscatedMarketplace = obfuscatedMarketplace;
    }

    public long getUploadFrequencySeconds() {
        return uploadFrequencySeconds;
    }

    public void setUploadFrequencySeconds(long uploadFrequencySeconds) {
        this.uploadFrequencySeconds = uploadFrequencySeconds;
    }

    /**
     * This constructor is private, so the global instance is the only configuration object; it
     * starts with the default group and the 120-second interval.
     */
    private PmetLoggerConfiguration() {
        uploadFrequencySeconds = DEFAULT_UPLOAD_FREQUENCY_SECONDS;
        sourceGroup = DEFAULT_SOURCE_GROUP;
    }
}
