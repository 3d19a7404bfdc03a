package com.amazon.weblab.mobile.service;

/**
 * This class represents a weblab assignment object.
 */
final class ServiceAssignment {
    /**
     * Fields are set only in the constructor. Treatment and allocation version may be null, which
     * the parser uses for invalid weblabs and for explicit JSON nulls.
     */
    private String mWeblabName;
    private String mTreatment;
    private String mAllocationVersion;
    private boolean mMayTrigger;

    ServiceAssignment(String weblabName, String treatment, String allocationVersion, boolean mayTrigger) {
        mWeblabName = weblabName;
        mTreatment = treatment;
        mAllocationVersion = allocationVersion;
        mMayTrigger = mayTrigger;
    }

    /**
     * Get treatment.
     */
    String getTreatment() {
        return mTreatment;
    }

    /**
     * Get weblab name.
     */
    String getWeblabName() {
        return mWeblabName;
    }

    /**
     * Get allocation version.
     */
    String getVersion() {
        return mAllocationVersion;
    }

    /**
     * Get trigger status.
     */
    boolean getMayTrigger() {
        return mMayTrigger;
    }
}
