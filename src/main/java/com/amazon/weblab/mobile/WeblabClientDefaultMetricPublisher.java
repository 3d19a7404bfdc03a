package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Counts the reads that got a default treatment filled in by the client, split into weblabs
 * registered when the client was created (static) and weblabs added later (dynamic).
 */
class WeblabClientDefaultMetricPublisher {
    private static final String DEFAULT_VERSION = "com.amazon.weblab.mobile.version.Default";

    private final String mClientIdentifier;
    private final Set<String> mInitialWeblabs;

    /**
     * @param weblabNames the weblabs registered at creation; copied
     */
    WeblabClientDefaultMetricPublisher(String clientIdentifier, Set<String> weblabNames) {
        mClientIdentifier = clientIdentifier;
        mInitialWeblabs = Collections.unmodifiableSet(new HashSet<String>(weblabNames));
    }

    void checkAndPublishdDefaultWeblabRecorded(TreatmentAssignment treatment) {
        if (treatment == null || !DEFAULT_VERSION.equals(treatment.getVersion())) {
            return;
        }
        MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET,
                mClientIdentifier);
        MobileWeblabMetricTask.logMetric(mInitialWeblabs.contains(treatment.getWeblabName())
                ? MobileWeblabMetricNames.WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET_STATIC
                : MobileWeblabMetricNames.WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET_DYNAMIC, mClientIdentifier);
    }
}
