package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.SessionInfo;

import java.util.Map;

/**
 * A Class that represents the current state of the repository that can be safely
 * serialized. This class is used to write and read the state of the repository to
 * an IStorage object.
 */
class StorageEntity {
    private String mApplicationVersion;
    private SessionInfo mSessionInfo;
    private Map<String, TreatmentAssignmentWithInvalidation> mTreatments;

    /**
     * @param appVersion Can't be null or empty.
     * @param info {@link SessionInfo} instance. Can't be null.
     * @param treatments A map with keys being weblab names and values being the
     *        treatments. Can't be null or empty.
     */
    StorageEntity(final String appVersion, final SessionInfo info, final Map<String, TreatmentAssignmentWithInvalidation> treatments) {
        // Same checks Repository.save performs, so save fails before reaching this constructor.
        if (appVersion == null || appVersion.isEmpty()) {
            throw new IllegalArgumentException("appVersion can't be null or empty");
        }

        if (info == null) {
            throw new IllegalArgumentException("info can't be null");
        }

        if (treatments == null || treatments.isEmpty()) {
            throw new IllegalArgumentException("treatments can't be null or empty");
        }

        mApplicationVersion = appVersion;
        mSessionInfo = info;
        // The map is kept by reference, not copied. Repository.save passes a fresh HashMap so
        // later repository changes do not reach this entity.
        mTreatments = treatments;
    }

    /**
     * Gets the application version.
     * 
     * @return The application version.
     */
    String getApplicationVersion() {
        return mApplicationVersion;
    }

    /**
     * Gets the session info
     * 
     * @return {@link SessionInfo} instance associated to this state.
     */
    SessionInfo getSessionInfo() {
        return mSessionInfo;
    }

    /**
     * Gets a map with keys being weblab names and values being the treatment.
     * 
     * @return The map of weblab{@literal ->}treatment assignment.
     */
    Map<String, TreatmentAssignmentWithInvalidation> getTreatments() {
        // Returns the live map. Repository.restore removes entries from it through
        // filterAssignments.
        return mTreatments;
    }
}
