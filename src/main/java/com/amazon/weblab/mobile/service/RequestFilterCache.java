package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Keeps recent requests to check whether a triggered request should be filtered or not.
 */
public class RequestFilterCache {
    private String weblabClientIdentifier;
    private static final int CACHE_MAX_SIZE = 500;
    private Map<String, Long> requestsMap = null;

    public RequestFilterCache(String weblabClientIdentifier){
        if(weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("weblabClientIdentifier can't be null nor empty");
        }
        this.weblabClientIdentifier = weblabClientIdentifier;
        // The map holds at most CACHE_MAX_SIZE keys. The synchronized wrapper makes single get and
        // put calls thread-safe, but iteration still needs the lock (see toString).
        this.requestsMap = Collections.synchronizedMap(new LRUCache<String, Long>(CACHE_MAX_SIZE));
    }

    /**
     * The key joins session id, directed id, weblab name and treatment with no separator. A null
     * session, customer or directed id adds an empty string, while treatmentAssignment must not be
     * null.
     */
    private String createKey(SessionInfo sessionInfo, CustomerInfo customerInfo, TreatmentAssignment treatmentAssignment) {
        return new StringBuilder()
                .append(sessionInfo == null ? "" : sessionInfo.getSessionId())
                .append(customerInfo == null ? "" : customerInfo.getDirectedId() == null ? "" : customerInfo.getDirectedId())
                .append(treatmentAssignment.getWeblabName())
                .append(treatmentAssignment.getTreatment())
                .toString();
    }

    private boolean hasExpired(Long mapTimestamp){
        // Cache won't prevent the same Request from making the intended assignment filtering.
        // That means that when the threshold is 60 minutes then after 1 hour the request will make the assignment successfully.
        // (No 1 minute before: 59 minutes after the same request will be filtered)
        int expirationTimeInMinutes = PlatformWeblabsGlobalState.getFilteringDurationInMinutes();
        // For example, 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms.
        int expirationTimeInMilliseconds = expirationTimeInMinutes * 60 * 1000;
        // Math.abs makes a timestamp in the future, such as after a clock change, age the same way
        // as a past one. The comparison is strict, so an entry exactly at the threshold still
        // counts as live.
        return Math.abs(mapTimestamp - Calendar.getInstance().getTimeInMillis()) > expirationTimeInMilliseconds;
    }

    /**
     * Checks whether there is a valid timestamp registered within cache for this combination.
     * When the request has been treated as non-triggered, it is not added to this cache. In that case it returns false here.
     *
     * @param sessionInfo Request to use for the cache key creation.
     * @param customerInfo Caller to use for the cache key creation.
     * @param treatmentAssignment WeblabService assignment created for the given request
     * @return a truth value indicating whether the given weblab assignment filters a triggered request or not.
     */
    public boolean isCacheHit(SessionInfo sessionInfo, CustomerInfo customerInfo, TreatmentAssignment treatmentAssignment) {
        String key = createKey(sessionInfo, customerInfo, treatmentAssignment);
        Long mapTimestamp = requestsMap.get(key);
        // An expired entry is not removed here. It stays until it is overwritten by
        // addTriggerRequest or evicted by size.
        return mapTimestamp != null && !hasExpired(mapTimestamp);
    }

    /**
     * It adds the request into a cache to keep the last 500 requests.
     * The method doesn't make sure that there is not another request already in the cache with the same properties.
     *
     * @param sessionInfo received on the request
     * @param customerInfo received on the request
     * @param treatmentAssignment computed from the caller weblabs
     */
    public void addTriggerRequest(SessionInfo sessionInfo, CustomerInfo customerInfo, TreatmentAssignment treatmentAssignment){
        String key = createKey(sessionInfo, customerInfo, treatmentAssignment);
        // Putting an existing key replaces its timestamp, which restarts the filtering window for
        // that combination.
        requestsMap.put(key, Calendar.getInstance().getTimeInMillis());
        MobileWeblabMetricTask.logMetric("RequestFilterCacheAddTriggerRequest", weblabClientIdentifier);
    }

    @Override public String toString() {
        StringBuilder builder = new StringBuilder();
        // Iterating a synchronizedMap view requires holding the map's own lock. Without it, a
        // concurrent put could throw ConcurrentModificationException.
        synchronized (requestsMap) {
            Set<String> keys = requestsMap.keySet();
            if (keys.isEmpty()) {
                return "Empty map";
            }
            for (String key : keys) {
                builder.append(key).append(" ");
            }
        }
        return builder.toString();
    }
}
