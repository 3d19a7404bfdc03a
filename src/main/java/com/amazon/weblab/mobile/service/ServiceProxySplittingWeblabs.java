/*
 * Fetches treatment assignments through another IServiceProxy and splits the weblab list whenever
 * the resulting URI is too long. getTreatmentAssignments keeps a FIFO queue of (weblab batch,
 * split depth) pairs and sends each batch to the wrapped proxy. It merges each successful answer
 * into shared maps of assignments and deactivated weblabs. When the wrapped proxy throws
 * UriTooLongException, the batch is halved by alternating elements and both halves are queued one
 * level deeper, until a single weblab or the depth cap makes it fail. recordTrigger is passed
 * straight through.
 */
package com.amazon.weblab.mobile.service;

import android.util.Log;
import android.util.Pair;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Concrete implementation that takes a request for a list of weblabs and splits it by 2 repeatedly
 * each time a URL size limit is encountered. After successfully splitting the list down to a
 * digestible portion it reassembles the response from all calls for the caller.
 *
 */
public class ServiceProxySplittingWeblabs implements IServiceProxy {

    private static final String TAG = ServiceProxySplittingWeblabs.class.getSimpleName();

    // Default maximum depth to which a request can be split in halves.
    protected static int MAX_SPLITTING_DEPTH = 2;

    /**
     * Highest split depth allowed. With the default of 2, a batch can be halved twice, into at
     * most four sub-requests; a third halving throws.
     */
    private final int mMaxNumberOfSplits;
    private IServiceProxy mProxyService;
    private String mWeblabClientIdentifier;

    /**
     * Package-private constructor that takes an explicit split cap, so callers in the package can
     * choose a different limit.
     */
    ServiceProxySplittingWeblabs(IServiceProxy proxyService, String weblabClientIdentifier, int maxSplits) {
        mProxyService = proxyService;
        mWeblabClientIdentifier = weblabClientIdentifier;
        mMaxNumberOfSplits = maxSplits;
    }

    /**
     * Reads MAX_SPLITTING_DEPTH when it is constructed, so changing that static field affects only
     * instances built afterwards.
     */
    public ServiceProxySplittingWeblabs(IServiceProxy proxyService, String weblabClientIdentifier) {
        this(proxyService, weblabClientIdentifier, MAX_SPLITTING_DEPTH);
    }

    @Override
    public MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(SessionInfo sessionInfo,
            CustomerInfo customerInfo, Collection<String> weblabsNotRequested) throws MobileWeblabException {
        try {
            // Queue of weblabs not yet requested with the depth of the splitting so we can cap it
            LinkedList<Pair<Collection<String>, Integer>> weblabsTreatmentsNotRequestedAndPartitionDepth = new LinkedList<Pair<Collection<String>, Integer>>();
            // The whole collection starts at depth 0. An empty collection is still sent as one
            // request rather than skipped.
            weblabsTreatmentsNotRequestedAndPartitionDepth.add(new Pair<Collection<String>, Integer>(
                    weblabsNotRequested, 0));

            Map<String, TreatmentAssignment> mergedTreatments = new HashMap<String, TreatmentAssignment>();
            Map<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder> mergedDeactivatedTreatments = new HashMap<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder>();

            // The loop ends only once every queued batch has succeeded; any failure leaves by an
            // exception instead.
            while (weblabsTreatmentsNotRequestedAndPartitionDepth.size() != 0) {
                MobileWeblabGetTreatmentAssignmentResponse response;
                Pair<Collection<String>, Integer> pairWeblabsForRequestAndDepht = weblabsTreatmentsNotRequestedAndPartitionDepth
                        .removeFirst();
                try {
                    response = mProxyService.getTreatmentAssignments(sessionInfo, customerInfo,
                            pairWeblabsForRequestAndDepht.first);
                    // putAll overwrites earlier keys. The split halves are disjoint, so a key
                    // repeats only if the wrapped proxy returns it for more than one batch.
                    mergedTreatments.putAll(response.getTreatmentAssignments());
                    mergedDeactivatedTreatments.putAll(response.getDeactivatedWeblabs());
                } catch (UriTooLongException uriException) {
                    // At this point we know the url length
                    publishFirstSplitUriLength(uriException.getUriLength(), pairWeblabsForRequestAndDepht.second);
                    // Log that there was a split
                    MobileWeblabMetricTask.logMetric("WeblabGetAssignmentSplitTry",
                            mWeblabClientIdentifier);

                    Collection<String> weblabsRequestTooLong = pairWeblabsForRequestAndDepht.first;
                    // A one-element batch cannot be halved, so this case fails outright instead of
                    // queuing an empty half.
                    if (weblabsRequestTooLong.size() == 1) {
                        String[] arraySingleWeblab = pairWeblabsForRequestAndDepht.first
                                .toArray(new String[1]);
                        Log.wtf(TAG, "Request too long having a list of one weblab" + arraySingleWeblab[0]);
                        MobileWeblabMetricTask.logErrorMetric(
                                "WeblabGetAssignmentSingleWeblabTooLongError",
                                "Request too long weblab " + arraySingleWeblab[0], mWeblabClientIdentifier);
                        // We cannot split anymore we throw an exception and leave
                        throw new MobileWeblabException("URI too long for a single Weblab");
                    } else {
                        // Re-split the same one by two.
                        Pair<Collection<String>, Collection<String>> collectionPair = splitInPairs(
                                pairWeblabsForRequestAndDepht.first, pairWeblabsForRequestAndDepht.second + 1);
                        // Both halves are queued at the next depth
                        weblabsTreatmentsNotRequestedAndPartitionDepth.addLast(new Pair<Collection<String>, Integer>(
                                collectionPair.first, pairWeblabsForRequestAndDepht.second + 1));
                        weblabsTreatmentsNotRequestedAndPartitionDepth.addLast(new Pair<Collection<String>, Integer>(
                                collectionPair.second, pairWeblabsForRequestAndDepht.second + 1));
                    }
                }
            }

            // Built only after the queue drains, so callers get either every batch's results
            // merged or an exception, never a partial map.
            return new MobileWeblabGetTreatmentAssignmentResponse(mergedTreatments, mergedDeactivatedTreatments);
        } catch (MobileWeblabException e) {
            // Rethrows MobileWeblabException unchanged, both from the wrapped proxy and from the
            // single-weblab or depth-cap failures above, so the generic catch below does not
            // relabel them.
            throw e;
        } catch (Exception e) {
            // Any other exception is reduced to its class name and message for the metric, then
            // replaced by a generic MobileWeblabException.
            String exceptionMessage = e.getMessage();
            MobileWeblabMetricTask.logErrorMetric(
                    "WeblabGetAssignmentSplitUnknownError",
                    "Class " + e.getClass().getSimpleName() + " message " + exceptionMessage, mWeblabClientIdentifier);
            throw new MobileWeblabException("Unknown splitting failure");
        }
    }

    @Override
    public MobileWeblabTriggerResult recordTrigger(TreatmentAssignment treatment, SessionInfo sessionInfo,
            CustomerInfo customerInfo) throws MobileWeblabException {
        // There is no splitting here.
        return mProxyService.recordTrigger(treatment, sessionInfo, customerInfo);
    }

    /**
     * Takes the depth the halves will have, not the depth of the batch being split.
     */
    private Pair<Collection<String>, Collection<String>> splitInPairs(
            Collection<String> weblabCollection, int depth) throws MobileWeblabException {
        // Example with the cap at 2: a batch failing at depth 2 calls this with 3, which exceeds
        // the cap and throws. Both halves of a depth-1 batch get depth 2 and are allowed.
        if (depth > mMaxNumberOfSplits) {
            Log.wtf(TAG, "Maximum number of " + mMaxNumberOfSplits + "splits exceeded");
            MobileWeblabMetricTask.logErrorMetric(
                    "WeblabGetAssignmentMaxDepthReachedError",
                    "Splitting depth exceeded at " + depth, mWeblabClientIdentifier);
            throw new MobileWeblabException("Number of splits exceeded");
        }

        // Capacity is a hint only. For an odd count the first list receives one extra element and
        // grows past it.
        Collection<String> first = new ArrayList<String>(weblabCollection.size() / 2);
        Collection<String> second = new ArrayList<String>(weblabCollection.size() / 2);

        Log.d(TAG, "Request split at depth" + depth);
        // Roughly balance the splitting by putting odd and even weblabs in different lists.
        int nextGroup = 0;
        // Alternating placement keeps the halves within one element of each other, for example
        // [a,b,c,d,e] becomes [a,c,e] and [b,d].
        for (String weblab : weblabCollection) {
            if (nextGroup == 0) {
                first.add(weblab);
            } else {
                second.add(weblab);
            }
            nextGroup ^= 1;
        }
        return new Pair<Collection<String>, Collection<String>>(
                first, second);
    }

    /**
     * Records the URI length only at depth 0, so the metric reflects the length of the full,
     * unsplit request once per call.
     */
    private void publishFirstSplitUriLength(int length, int depth) {
        if (depth == 0) {
            // The two flags are independent, so the length can go to both metric sinks, one, or
            // neither.
            if (PlatformWeblabsGlobalState.isRequestSizeDcmEnabled()) {
                MobileWeblabMetricTask.logMetric("MwacGetAssignmentsRequestLenDcm",
                        mWeblabClientIdentifier, length);
            }
            if (PlatformWeblabsGlobalState.isRequestSizeMlsEnabled()) {
                MobileWeblabMetricTask.logMlsMetric("MwacGetAssignmentsRequestLenMls",
                        mWeblabClientIdentifier, length);
            }
        }
    }
}
