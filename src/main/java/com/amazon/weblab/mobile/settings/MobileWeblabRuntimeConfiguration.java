/*
 * Configuration with a required directory, a settable endpoint (PROD by default) and an
 * update-at-init flag that is false by default. Parallelism of 4, one retry, the TTL cache policy
 * and a one-hour TTL are fixed values with no setters.
 */
package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.cache.CachePolicyType;

import java.util.concurrent.TimeUnit;

/**
 * Runtime configuration of a weblab client. By default it asks the production endpoint, does not
 * update at init, caches assignments for the service's max-age (one hour when not given) and
 * retries a failed call once.
 */
public class MobileWeblabRuntimeConfiguration implements IMobileWeblabRuntimeConfiguration {
    private static final int DEFAULT_MAX_DEGREE_OF_PARALLELISM = 4;
    private static final int DEFAULT_MAX_NUMBER_OF_RETRIES = 1;
    private static final Interval DEFAULT_TTL = new Interval(1, TimeUnit.HOURS);

    private final String mDirectory;
    /**
     * ServiceProxy reads the endpoint on every call, so a later setEndpoint affects only requests
     * sent after it.
     */
    private MobileWeblabServiceEndpoint mEndpoint = MobileWeblabServiceEndpoint.PROD;
    private boolean mUpdateAtInitEnabled;

    public MobileWeblabRuntimeConfiguration(String directory) {
        // An empty directory is refused the same way as null.
        if (directory == null || directory.isEmpty()) {
            throw new IllegalArgumentException("directory can't be null nor empty");
        }
        mDirectory = directory;
    }

    @Override
    public String getDirectory() {
        return mDirectory;
    }

    @Override
    public MobileWeblabServiceEndpoint getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(MobileWeblabServiceEndpoint endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("endpoint can't be null");
        }
        mEndpoint = endpoint;
    }

    @Override
    public boolean isUpdateAtInitEnabled() {
        return mUpdateAtInitEnabled;
    }

    public void setUpdateAtInitEnabled(boolean updateAtInitEnabled) {
        mUpdateAtInitEnabled = updateAtInitEnabled;
    }

    @Override
    public int getMaxDegreeOfParallelism() {
        return DEFAULT_MAX_DEGREE_OF_PARALLELISM;
    }

    @Override
    public int getMaxNumberOfRetries() {
        // ServiceProxy passes this count to its ServiceClient when it is built, so it is read once
        // per proxy.
        return DEFAULT_MAX_NUMBER_OF_RETRIES;
    }

    @Override
    public CachePolicyType getCachePolicy() {
        return CachePolicyType.TTL;
    }

    @Override
    public Interval getTtl() {
        // The TTL used when the service gives no limit: one hour, which is 3,600,000 ms.
        return DEFAULT_TTL;
    }
}
