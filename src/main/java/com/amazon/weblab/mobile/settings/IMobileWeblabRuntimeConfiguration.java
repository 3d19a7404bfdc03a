package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.cache.CachePolicyType;

/**
 * How a weblab client runs: where it keeps its data, which service it asks, how it caches.
 */
public interface IMobileWeblabRuntimeConfiguration {

    /**
     * @return the directory the client persists its treatments in
     */
    String getDirectory();

    MobileWeblabServiceEndpoint getEndpoint();

    boolean isUpdateAtInitEnabled();

    int getMaxDegreeOfParallelism();

    /**
     * @return how many times a failed service call is retried
     */
    int getMaxNumberOfRetries();

    CachePolicyType getCachePolicy();

    /**
     * @return how long an assignment stays valid when the service sets no limit
     */
    Interval getTtl();
}
