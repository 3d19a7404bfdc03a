/*
 * Turns a service response JSON payload into a map from weblab name to ServiceAssignment. parse
 * sends each entry under "Assignments" through unwrapAssignment, then adds a placeholder with null
 * treatment and version for each entry under the optional "InvalidWeblabs" object, logging an
 * error and metrics for each one. Every JSONException is rethrown as IOException, so callers
 * handle a single failure type.
 */
package com.amazon.weblab.mobile.service;

import android.util.Log;

import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses service response payloads and convert them into entities.
 */
class ServiceAssignmentJSONParser {
    private static final String ASSIGNMENTS = "Assignments";
    private static final String TREATMENT = "Treatment";
    private static final String INVALID_WEBLABS = "InvalidWeblabs";
    private static final String ALLOCATION_VERSION = "AllocationVersion";
    private static final String MAY_TRIGGER = "MayTrigger";
    private static final String TAG = ServiceAssignmentJSONParser.class.getSimpleName();

    /**
     * Parse the assignment.
     * @param weblab Weblab name
     * @param assignment Assignment JSONObject
     * @return A ServiceAssignment from the given assignment JSONObject
     * @throws JSONException
     */
    private static ServiceAssignment unwrapAssignment(String weblab, JSONObject assignment) throws JSONException {
        // Both keys must exist even when their values are JSON null; a missing key fails the whole
        // parse rather than skipping only this weblab.
        if (!assignment.has(TREATMENT)) {
            throw new JSONException(String.format("Payload doesn't have Treatment for Weblab %s.", weblab));
        } else if (!assignment.has(ALLOCATION_VERSION)) {
            throw new JSONException(String.format("Payload doesn't have AllocationVersion for Weblab %s.", weblab));
        }

        // An explicit JSON null becomes a Java null here instead of being read through getString.
        String version = assignment.isNull(ALLOCATION_VERSION) ? null : assignment.getString(ALLOCATION_VERSION);
        String treatment = assignment.isNull(TREATMENT) ? null: assignment.getString(TREATMENT);
        // MayTrigger is not checked above, but getBoolean still throws if it is missing or not
        // boolean-convertible, failing the whole parse.
        return new ServiceAssignment(weblab, treatment, version, assignment.getBoolean(MAY_TRIGGER));
    }

    /**
     * Parse the entire service response payload into a list of weblab assignments.
     * @param payload C2J payload
     * @param weblabClientIdentifier identifier of the weblab client
     * @return A map containing all known assignments from the payload.
     * @throws IOException
     */
    static Map<String, ServiceAssignment> parse(String payload, String weblabClientIdentifier) throws IOException {
        Map<String, ServiceAssignment> treatmentMap;
        if (payload == null) {
            // A null payload is not an error; it yields an empty, unmodifiable map.
            treatmentMap = Collections.emptyMap();
        } else {
            try {
                treatmentMap = new HashMap<String, ServiceAssignment>();

                JSONObject root = new JSONObject(payload);
                // Unlike InvalidWeblabs, this block is required: getJSONObject throws when it is
                // absent or not an object.
                JSONObject assignments = root.getJSONObject(ASSIGNMENTS);

                Iterator<?> iter = assignments.keys();
                while (iter.hasNext()) {
                    String weblab = (String) iter.next();
                    JSONObject assignment = assignments.getJSONObject(weblab);
                    treatmentMap.put(weblab, unwrapAssignment(weblab, assignment));
                }

                if (root.has(INVALID_WEBLABS)) {
                    final JSONObject invalidWeblabs = root.getJSONObject(INVALID_WEBLABS);
                    Iterator<?> invalidWeblabsIter = invalidWeblabs.keys();
                    while (invalidWeblabsIter.hasNext()) {
                        String weblab = (String) invalidWeblabsIter.next();
                        String message = invalidWeblabs.getString(weblab);
                        // Invalid entries are added after the valid ones, so they win on
                        // duplicates; if "W" appears under Assignments with treatment T1 and also
                        // under InvalidWeblabs, the map ends with a null-treatment entry for "W".
                        treatmentMap.put(weblab, new ServiceAssignment(weblab, null, null, false));
                        Log.e(TAG, "[ERROR] Invalid weblab detected: "+ weblab + " - " + message);
                        // One aggregate counter, plus one counter keyed by the weblab name.
                        MobileWeblabMetricTask.logMetric("ServiceResponseInvalidWeblab", weblabClientIdentifier);
                        MobileWeblabMetricTask.logMetric("ServiceResponseInvalidWeblab:" + weblab, weblabClientIdentifier);
                    }
                }
            } catch (JSONException e) {
                // The partly built map is dropped, so one malformed entry loses every assignment
                // in the payload.
                throw new IOException("Error parsing JSON.", e);
            }
        }
        return treatmentMap;
    }
}
