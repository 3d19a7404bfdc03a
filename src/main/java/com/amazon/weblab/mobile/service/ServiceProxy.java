/*
 * Turns assignment lookups and trigger records into ServiceRequest objects, sends them through one
 * ServiceClient built with the configured retry count, and converts each ServiceResponse into a
 * MobileWeblabGetTreatmentAssignmentResponse stamped with the current time. Every call logs
 * timing, success and failure metrics tagged with the client identifier. A trigger is first
 * checked against a RequestFilterCache and is added to it only after a successful send. A trigger
 * answer that carries treatment assignments is reported to the listener as an allocation mismatch.
 */
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.MobileWeblabMetricNames;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.Interval;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Gets assignments from, and records triggers with, the weblab service through a
 * {@link ServiceClient}. A trigger already recorded for the same session, customer and treatment
 * within the filtering time is not sent again.
 */
class ServiceProxy implements IServiceProxy {
    /**
     * Version given to assignments rebuilt for weblabs the service answered without a treatment;
     * those assignments are also built with the may-trigger flag false.
     */
    private static final String DEFAULT_VERSION = "com.amazon.weblab.mobile.version.Default";

    private final ITriggerRequestListener mListener;
    private final IMobileWeblabClientAttributes mClientAttributes;
    private final IMobileWeblabRuntimeConfiguration mConfiguration;
    private final ServiceClient mServiceClient;
    private final RequestFilterCache mRequestFilterCache;
    private final String mClientIdentifier;

    ServiceProxy(ITriggerRequestListener listener, IMobileWeblabClientAttributes clientAttributes,
            IMobileWeblabRuntimeConfiguration configuration) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null");
        }
        if (clientAttributes == null) {
            throw new IllegalArgumentException("clientAttributes can't be null");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("configuration can't be null");
        }
        mListener = listener;
        mClientAttributes = clientAttributes;
        mConfiguration = configuration;
        // The identifier is read once and tags every metric, the ServiceClient and the filter
        // cache.
        mClientIdentifier = clientAttributes.getIdentifier();
        mServiceClient = new ServiceClient(configuration.getMaxNumberOfRetries(), mClientIdentifier);
        mRequestFilterCache = new RequestFilterCache(mClientIdentifier);
    }

    @Override
    public MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(SessionInfo sessionInfo,
            CustomerInfo customerInfo, Collection<String> weblabs) throws MobileWeblabException {
        // An empty lookup is rejected with its own failure metric before any request is built, so
        // no empty call reaches the service.
        if (weblabs == null || weblabs.isEmpty()) {
            MobileWeblabMetricTask.logMetric(
                    MobileWeblabMetricNames.SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_NULL_OR_EMPTY_FAILURE,
                    mClientIdentifier);
            throw new MobileWeblabException("weblabs can't be null nor empty");
        }
        ServiceRequest request = new GetTreatmentAssignmentsRequest(mClientAttributes, sessionInfo,
                customerInfo, weblabs);
        // Failures throw out of invoke, so the success metric below is logged only when the
        // service answered.
        ServiceResponse response = invoke(request,
                MobileWeblabMetricNames.SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_INVOKE_TIME,
                MobileWeblabMetricNames.SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_FAILURE);
        MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_SUCCESS,
                mClientIdentifier);
        return toResponse(response);
    }

    @Override
    public MobileWeblabTriggerResult recordTrigger(TreatmentAssignment treatment, SessionInfo sessionInfo,
            CustomerInfo customerInfo) throws MobileWeblabException {
        // A filter hit returns DISCARDED with no network call and no change to the filter cache.
        if (mRequestFilterCache.isCacheHit(sessionInfo, customerInfo, treatment)) {
            MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.SERVICE_PROXY_RECORD_TRIGGER_DISCARD_TRIGGER,
                    mClientIdentifier);
            return MobileWeblabTriggerResult.DISCARDED;
        }
        ServiceRequest request = new RecordTriggerRequest(mClientAttributes, sessionInfo, customerInfo, treatment);
        ServiceResponse response;
        try {
            response = invoke(request, MobileWeblabMetricNames.SERVICE_PROXY_RECORD_TRIGGER_INVOKE_TIME,
                    MobileWeblabMetricNames.SERVICE_PROXY_RECORD_TRIGGER_FAILURE);
        } catch (UriTooLongException e) {
            MobileWeblabMetricTask.logErrorMetric(
                    MobileWeblabMetricNames.SERVICE_PROXY_RECORD_TRIGGER_FAILURE_URI_TOO_LONG, e.getMessage(),
                    mClientIdentifier);
            throw new MobileWeblabException("Trigger request too long", e);
        }
        // The trigger enters the filter only after a successful send, so a trigger that failed is
        // sent again on the next call.
        mRequestFilterCache.addTriggerRequest(sessionInfo, customerInfo, treatment);
        MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.SERVICE_PROXY_RECORD_TRIGGER_SUCCESS,
                mClientIdentifier);

        // The answer is parsed the same way as a lookup, so the result is RECORDED when no
        // assignment with a treatment came back, even if the answer held weblabs without a
        // treatment.
        Map<String, TreatmentAssignment> current = toResponse(response).getTreatmentAssignments();
        if (current.isEmpty()) {
            return MobileWeblabTriggerResult.RECORDED;
        }
        MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.SERVICE_PROXY_RECORD_TRIGGER_ALLOCATION_MISMATCH,
                mClientIdentifier);
        // The listener is called on the calling thread before ALLOCATION_MISMATCH is returned.
        mListener.notifyMismatchAllocation(sessionInfo, customerInfo, current);
        return MobileWeblabTriggerResult.ALLOCATION_MISMATCH;
    }

    private ServiceResponse invoke(ServiceRequest request, String timeMetric, String failureMetric)
            throws MobileWeblabException {
        // The finally block logs the timer whether the call returns or throws, so failed calls are
        // timed too.
        long start = System.currentTimeMillis();
        try {
            // The base path is read on every call, so a change of endpoint or of the host system
            // property applies to the next request.
            return mServiceClient.invoke(mConfiguration.getEndpoint().getBasePath(), request);
        } catch (IOException e) {
            // Only an IOException is logged as a failure and wrapped here; any other exception
            // leaves without the failure metric.
            MobileWeblabMetricTask.logErrorMetric(failureMetric, e.getMessage(), mClientIdentifier);
            throw new MobileWeblabException("Weblab service call failed: " + e.getMessage(), e);
        } finally {
            MobileWeblabMetricTask.logTimerMetric(timeMetric, System.currentTimeMillis() - start, mClientIdentifier);
        }
    }

    /*
     * Assignments with a treatment become treatment assignments valid until now + the service's
     * max-age (or the cache policy's TTL when it sent none); those without one are deactivated
     * and rebuilt by the client with their default treatment.
     */
    private MobileWeblabGetTreatmentAssignmentResponse toResponse(ServiceResponse response) {
        // One timestamp serves every assignment, so they share their start and expiration: with
        // now at 1,000,000 ms and a 60 s TTL, each expires at 1,060,000; with no TTL in the
        // response, expiration is null.
        final long now = System.currentTimeMillis();
        Interval ttl = response.getTtl();
        final Date expiration = ttl == null ? null : new Date(now + ttl.toMillis());
        Map<String, TreatmentAssignment> assignments = new HashMap<String, TreatmentAssignment>();
        Map<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder> deactivated =
                new HashMap<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder>();
        // Results are keyed by weblab name, so if two entries share a name, the one iterated last
        // wins.
        for (final ServiceAssignment assignment : response.getAssignments().values()) {
            if (assignment.getTreatment() != null) {
                assignments.put(assignment.getWeblabName(), new TreatmentAssignment(assignment.getWeblabName(),
                        assignment.getTreatment(), assignment.getVersion(), new Date(now), expiration,
                        assignment.getMayTrigger(), now));
            } else {
                // A deactivated weblab is returned as a builder because its default treatment
                // comes from the client's registered weblabs, not from the response; the builder
                // captures now and expiration, so an assignment built later still carries the
                // fetch time.
                deactivated.put(assignment.getWeblabName(),
                        new MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder() {
                            @Override
                            public TreatmentAssignment build(String defaultTreatment) {
                                return new TreatmentAssignment(assignment.getWeblabName(), defaultTreatment,
                                        DEFAULT_VERSION, new Date(now), expiration, false, now);
                            }
                        });
            }
        }
        return new MobileWeblabGetTreatmentAssignmentResponse(assignments, deactivated);
    }
}
