package com.amazon.weblab.mobile.experimental;

/**
 * Weblabs of the SDK itself: every client registers them, and their treatments switch SDK
 * behaviour (see {@link PlatformWeblabsGlobalState}). "T1" turns a feature on.
 */
public enum PlatformWeblabs {
    /** Period of the periodic metric reporting: C is one minute, T1 five minutes. */
    DCM_INTERVAL("MOBILE_WEBLAB_ANDROID_DCM_INTERVAL", "C"),
    DWR_CACHE_FIX("MOBILE_WEBLAB_ANDROID_DWR_CACHE_FIX", "C"),
    DWR_METRIC("MOBILE_WEBLAB_ANDROID_DWR_METRIC", "C"),
    PERIODIC_METRIC_REPORTING_DISABLED("MOBILE_WEBLAB_ANDROID_PERIODIC_METRIC_OFF", "C"),
    URI_LIMIT_DISABLED("MOBILE_WEBLAB_ANDROID_URI_LIMIT_OFF", "C"),
    REQUEST_SIZE_DCM("MOBILE_WEBLAB_ANDROID_REQUEST_SIZE_DCM", "C"),
    REQUEST_SIZE_MLS("MOBILE_WEBLAB_ANDROID_REQUEST_SIZE_MLS", "C");

    private final String mWeblabName;
    private final String mDefaultTreatment;

    PlatformWeblabs(String weblabName, String defaultTreatment) {
        mWeblabName = weblabName;
        mDefaultTreatment = defaultTreatment;
    }

    public String getWeblabName() {
        return mWeblabName;
    }

    public String getDefaultTreatment() {
        return mDefaultTreatment;
    }
}
