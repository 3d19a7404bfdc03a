package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.settings.Interval;

/**
 * Creates the cache policy of a client.
 */
public class CachePolicyFactory {

    private CachePolicyFactory() {
    }

    /**
     * @param type the policy
     * @param ttl how long an assignment without an expiration date stays valid
     */
    public static ICachePolicy createCachePolicy(CachePolicyType type, Interval ttl) {
        if (type == null) {
            throw new IllegalArgumentException("type can't be null");
        }
        if (ttl == null) {
            throw new IllegalArgumentException("ttl can't be null");
        }
        switch (type) {
            case TTL:
            default:
                return new TtlCachePolicy(ttl);
        }
    }
}
