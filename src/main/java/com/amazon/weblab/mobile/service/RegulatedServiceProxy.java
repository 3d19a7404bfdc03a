/*
 * Wraps another IServiceProxy and regulates only assignment lookups. Before a lookup, each policy
 * that applies to the recent history is asked whether to allow it, and a refusal throws
 * ThrottledServiceCall. After the call, its outcome is recorded with the elapsed-realtime clock.
 * Trigger recording passes straight through and is never recorded.
 */
package com.amazon.weblab.mobile.service;

import android.os.SystemClock;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the history of assignment requests and lets a request through only when every applicable
 * {@link RegulationPolicy} allows it; after a throttled answer, requests are refused for the
 * cool-down of {@link ThrottledRegulationPolicy}.
 */
class RegulatedServiceProxy implements IServiceProxy {
    private final IServiceProxy mProxy;
    private final List<RegulationPolicy> mPolicies;
    private final EvictingDeque<GetTreatmentAssignmentEntry> mHistory;

    RegulatedServiceProxy(IServiceProxy proxy) {
        mProxy = proxy;
        mPolicies = Arrays.<RegulationPolicy>asList(new ThrottledRegulationPolicy());
        // The history is sized to the largest need of any policy, and to at least one entry.
        int historySize = 1;
        for (RegulationPolicy policy : mPolicies) {
            historySize = Math.max(historySize, policy.historySizeRequired());
        }
        mHistory = new EvictingDeque<GetTreatmentAssignmentEntry>(historySize);
    }

    @Override
    public MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(SessionInfo sessionInfo,
            CustomerInfo customerInfo, Collection<String> weblabs) throws MobileWeblabException {
        // While no call has been recorded, no policy is consulted, so the first lookup always goes
        // through.
        if (!mHistory.isEmpty()) {
            for (RegulationPolicy policy : mPolicies) {
                // A refused request throws before the delegate is called and outside the try, so
                // refusals never add a history entry.
                if (policy.isPolicyAplicable(mHistory)
                        && !policy.allowRequest(sessionInfo, customerInfo, weblabs, mHistory)) {
                    throw new ThrottledServiceCall("Request blocked after the service throttled the client");
                }
            }
        }
        try {
            MobileWeblabGetTreatmentAssignmentResponse response =
                    mProxy.getTreatmentAssignments(sessionInfo, customerInfo, weblabs);
            record(ServiceCallStatus.SUCCESSFUL);
            return response;
        } catch (ThrottledServiceCall e) {
            record(ServiceCallStatus.THROTTLED);
            throw e;
        } catch (MobileWeblabException e) {
            // Unchecked exceptions from the delegate are not caught, so they leave no history
            // entry.
            record(ServiceCallStatus.ERROR);
            throw e;
        }
    }

    private void record(ServiceCallStatus status) {
        // elapsedRealtime counts from boot, including deep sleep, so entries are not shifted when
        // the wall clock is changed.
        mHistory.add(new GetTreatmentAssignmentEntry(SystemClock.elapsedRealtime(), status));
    }

    @Override
    public MobileWeblabTriggerResult recordTrigger(TreatmentAssignment treatment, SessionInfo sessionInfo,
            CustomerInfo customerInfo) throws MobileWeblabException {
        return mProxy.recordTrigger(treatment, sessionInfo, customerInfo);
    }
}
