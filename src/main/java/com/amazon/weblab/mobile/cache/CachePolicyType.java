package com.amazon.weblab.mobile.cache;

/**
 * The cache policies a client can use.
 */
public enum CachePolicyType {
    /** An assignment is refreshed once its expiration date, or the configured TTL, has passed. */
    TTL;
}
