package com.amazon.mls.config;

import java.io.File;

/**
 * Global configuration of MLS: where it stores its files, which application it logs for, how many
 * threads it uses, and the host it uploads to.
 */
public class Configuration {
    /** System property that replaces the upload host ("host[:port]"). */
    public static final String UPLOAD_HOST_PROPERTY = "com.amazon.mls.upload.host";

    private static final String DEFAULT_UPLOAD_HOST = "mls-upload.amazon.com";
    private static final int DEFAULT_MAX_PARALLELISM_DEGREE = 2;

    private static final Configuration GLOBAL_INSTANCE = new Configuration();

    private volatile File mStoragePath;
    private volatile String mApplicationIdentifier;

    public static Configuration getGlobalInstance() {
        return GLOBAL_INSTANCE;
    }

    public File getStoragePath() {
        return mStoragePath;
    }

    public void setStoragePath(File storagePath) {
        mStoragePath = storagePath;
    }

    public String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    public void setApplicationIdentifier(String applicationIdentifier) {
        mApplicationIdentifier = applicationIdentifier;
    }

    public int getMaxParallelismDegree() {
        return DEFAULT_MAX_PARALLELISM_DEGREE;
    }

    /**
     * @return the host records are uploaded to
     */
    public String getUploadHost() {
        return System.getProperty(UPLOAD_HOST_PROPERTY, DEFAULT_UPLOAD_HOST);
    }
}
