package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Collection;

/**
 * Talks to the weblab service.
 */
public interface IServiceProxy {

    /**
     * Gets the treatments assigned to the given weblabs.
     *
     * @throws MobileWeblabException if the service can't be reached or refuses the request
     */
    MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(SessionInfo sessionInfo,
            CustomerInfo customerInfo, Collection<String> weblabs) throws MobileWeblabException;

    /**
     * Records with the service that the treatment was shown.
     *
     * @throws MobileWeblabException if the trigger could not be recorded
     */
    MobileWeblabTriggerResult recordTrigger(TreatmentAssignment treatment, SessionInfo sessionInfo,
            CustomerInfo customerInfo) throws MobileWeblabException;
}
