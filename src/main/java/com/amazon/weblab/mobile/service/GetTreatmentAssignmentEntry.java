package com.amazon.weblab.mobile.service;

/**
 * One assignment request in the history: when it was made and how it ended.
 */
class GetTreatmentAssignmentEntry {
    private final long mElapsedRealtime;
    private final ServiceCallStatus mServiceCallStatus;

    /**
     * @param elapsedRealtime the time of the call, from SystemClock.elapsedRealtime()
     * @param status how it ended
     */
    GetTreatmentAssignmentEntry(long elapsedRealtime, ServiceCallStatus status) {
        mElapsedRealtime = elapsedRealtime;
        mServiceCallStatus = status;
    }

    long getElapsedRealtime() {
        return mElapsedRealtime;
    }

    ServiceCallStatus getServiceCallStatus() {
        return mServiceCallStatus;
    }
}
