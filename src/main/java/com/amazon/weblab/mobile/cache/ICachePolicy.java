package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

/**
 * Decides, each time a treatment is read from the cache, whether it must be fetched again.
 */
public interface ICachePolicy {

    void setListener(ICacheRefresher listener);

    /**
     * Asks the listener to refresh the treatment if the policy says it is stale.
     */
    void applyPolicy(TreatmentAssignment treatment);
}
