package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

/**
 * Told when the service answers a trigger with other assignments than the client holds.
 */
public interface ITriggerRequestListener {

    void notifyMismatchAllocation(SessionInfo sessionInfo, CustomerInfo customerInfo,
            Map<String, TreatmentAssignment> treatments);
}
