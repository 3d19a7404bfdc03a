/*
 * Carries the result of a treatment assignment request as two maps: ready-made TreatmentAssignment
 * values, and builders for deactivated weblabs that produce an assignment only when given a
 * default treatment. The constructor stores both maps as passed, and the getters hand back those
 * same map references.
 */
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

public class MobileWeblabGetTreatmentAssignmentResponse {
    private Map<String, TreatmentAssignment> mTreatmentAssignments;
    private Map<String, DeactivatedTreatmentAssignmentBuilder> mDeactivatedWeblabs;

    /**
     * Model class for GetTreatmentAssignmentResponse.
     * @param assignmentMap treatment assignment map
     * @param deactivatedTreatmentAssignments builders for deactivated weblabs
     */
    public MobileWeblabGetTreatmentAssignmentResponse(
            Map<String, TreatmentAssignment> assignmentMap,
            Map<String, DeactivatedTreatmentAssignmentBuilder> deactivatedTreatmentAssignments
                                                     ) {
        mTreatmentAssignments = assignmentMap;
        mDeactivatedWeblabs = deactivatedTreatmentAssignments;
    }

    /**
     * Get Treatment Assignment(s).
     */

    public Map<String, TreatmentAssignment> getTreatmentAssignments() {
        return mTreatmentAssignments;
    }

    public Map<String, DeactivatedTreatmentAssignmentBuilder> getDeactivatedWeblabs() {
        return mDeactivatedWeblabs;
    }

    /**
     * A deactivated weblab's assignment is built lazily, so the caller decides which default
     * treatment it receives.
     */
    public interface DeactivatedTreatmentAssignmentBuilder {
        TreatmentAssignment build(String defaultTreatment);
    }
}
