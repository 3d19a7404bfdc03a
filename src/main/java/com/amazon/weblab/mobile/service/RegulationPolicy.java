package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;

import java.util.Collection;

/**
 * Interface for regulation policies.
 */
interface RegulationPolicy {

    /**
     * Returns whether this policy is applicable.
     *
     * @param history Request history
     * @return True if policy applicable, false otherwise.
     */
    boolean isPolicyAplicable(EvictingDeque<GetTreatmentAssignmentEntry> history);

    /**
     * Returns whether the request is allowed according to this policy.
     *
     * @param request   Session of the request.
     * @param caller    Customer that created this request.
     * @param weblabs   Weblabs of the triggered state assignments
     * @param callHistory    The deque containing all the history entries of who and when
     * @return true if this request would be allowed, false otherwise.
     */
    boolean allowRequest(SessionInfo request,
                         CustomerInfo caller,
                         Collection<String> weblabs,
                         EvictingDeque<GetTreatmentAssignmentEntry> callHistory);

    /**
     * Returns the size of the history required for the policy.
     *
     * @return Size of the history.
     */
    int historySizeRequired();
}
