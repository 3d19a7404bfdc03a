/*
 * Builds the trigger request: the "trigger" path segment plus the base query parameters, a JSON
 * content type added to the base headers, and a JSON body taken from the held assignment's weblab
 * name, treatment and version. ServiceProxy sends it and treats any assignment in the answer as an
 * allocation mismatch.
 */
package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /trigger: records that a treatment was shown. The body names the weblab, the treatment and
 * its allocation version. The service answers 204, or 200 with the current assignment when the
 * allocation no longer matches.
 */
class RecordTriggerRequest extends ServiceRequest {
    private static final String PATH = "trigger";

    private final TreatmentAssignment mTreatment;

    RecordTriggerRequest(IMobileWeblabClientAttributes clientAttributes, SessionInfo info,
            CustomerInfo customerInfo, TreatmentAssignment treatment) {
        super(clientAttributes, info, customerInfo);
        mTreatment = treatment;
    }

    @Override
    void appendParamToUrl(Uri.Builder url) {
        url.appendEncodedPath(PATH);
        super.appendParamToUrl(url);
    }

    @Override
    Map<String, String> getHttpHeaders() {
        // The header is put into the map the base class returns, so that map must accept puts.
        Map<String, String> headers = super.getHttpHeaders();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }

    @Override
    String constructPayload() throws MobileWeblabException {
        try {
            // For weblab W, treatment T and version V, the body holds the three keys Weblab=W,
            // Treatment=T and AllocationVersion=V.
            return new JSONObject()
                    .put("Weblab", mTreatment.getWeblabName())
                    .put("Treatment", mTreatment.getTreatment())
                    .put("AllocationVersion", mTreatment.getVersion())
                    .toString();
        } catch (JSONException e) {
            // The JSONException is wrapped so callers only see MobileWeblabException, the type
            // this method declares.
            throw new MobileWeblabException("Can't build the trigger payload", e);
        }
    }
}
