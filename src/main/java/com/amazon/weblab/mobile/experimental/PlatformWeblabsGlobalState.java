/*
 * Holds, process-wide, the last treatment received for each platform weblab and turns them into
 * SDK switches. getWeblabTreatment falls back to a default assignment built on each call, and
 * every switch and the DCM interval read through it. A setting therefore follows the latest
 * setWeblabTreatment at once and returns to its default after clear. The repository cache duration
 * and the filtering duration are fixed constants that no weblab drives.
 */
package com.amazon.weblab.mobile.experimental;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The treatments of the {@link PlatformWeblabs} last received, and the SDK settings they drive.
 * Until a platform weblab is received its default treatment applies.
 */
public class PlatformWeblabsGlobalState {
    private static final String ENABLED = "T1";
    private static final int DCM_INTERVAL_SECONDS = 60;
    private static final int DCM_INTERVAL_SECONDS_T1 = 300;
    private static final int REPOSITORY_CACHE_DURATION_DAYS = 30;
    private static final int FILTERING_DURATION_MINUTES = 60;

    /**
     * Static and concurrent: it is shared by every client in the process and read from any thread
     * without locking. A later set for the same weblab replaces the earlier treatment.
     */
    private static final Map<PlatformWeblabs, TreatmentAssignment> sTreatments =
            new ConcurrentHashMap<PlatformWeblabs, TreatmentAssignment>();

    private PlatformWeblabsGlobalState() {
    }

    /**
     * @return the treatment received for the weblab, or its default; never null
     */
    public static TreatmentAssignment getWeblabTreatment(PlatformWeblabs weblab) {
        TreatmentAssignment treatment = sTreatments.get(weblab);
        if (treatment == null) {
            // A new object is built on each call, so callers that change its lock or flags don't
            // affect later results. Its expiration at the epoch makes a TTL cache policy treat it
            // as expired and ask for a refresh.
            treatment = new TreatmentAssignment(weblab.getWeblabName(), weblab.getDefaultTreatment(),
                    "com.amazon.weblab.mobile.version.Default", new Date(0), new Date(0), false,
                    System.currentTimeMillis());
        }
        return treatment;
    }

    public static void setWeblabTreatment(PlatformWeblabs weblab, TreatmentAssignment treatment) {
        sTreatments.put(weblab, treatment);
    }

    public static void clear() {
        sTreatments.clear();
    }

    private static boolean isEnabled(PlatformWeblabs weblab) {
        // Only the exact treatment "T1" turns a switch on; the default "C" and any other treatment
        // mean off.
        return ENABLED.equals(getWeblabTreatment(weblab).getTreatment());
    }

    public static boolean isDWRCacheFixEnabled() {
        return isEnabled(PlatformWeblabs.DWR_CACHE_FIX);
    }

    public static boolean isDWRMetricEnabled() {
        return isEnabled(PlatformWeblabs.DWR_METRIC);
    }

    /**
     * The meaning is inverted here: "T1" turns periodic metric reporting off.
     */
    public static boolean isPeriodicMetricReportingDisabled() {
        return isEnabled(PlatformWeblabs.PERIODIC_METRIC_REPORTING_DISABLED);
    }

    public static boolean isURILimitDisabled() {
        return isEnabled(PlatformWeblabs.URI_LIMIT_DISABLED);
    }

    public static boolean isRequestSizeDcmEnabled() {
        return isEnabled(PlatformWeblabs.REQUEST_SIZE_DCM);
    }

    public static boolean isRequestSizeMlsEnabled() {
        return isEnabled(PlatformWeblabs.REQUEST_SIZE_MLS);
    }

    public static int getDCMIntervalInSeconds() {
        // For example, before any treatment arrives the default "C" gives 60 seconds; "T1" gives
        // 300.
        return isEnabled(PlatformWeblabs.DCM_INTERVAL) ? DCM_INTERVAL_SECONDS_T1 : DCM_INTERVAL_SECONDS;
    }

    public static int getRepositoryCacheDurationInDays() {
        return REPOSITORY_CACHE_DURATION_DAYS;
    }

    public static int getFilteringDurationInMinutes() {
        return FILTERING_DURATION_MINUTES;
    }
}
