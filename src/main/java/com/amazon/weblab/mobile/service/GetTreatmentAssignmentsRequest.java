/*
 * Builds the URL of an assignment lookup: the "assignments" path segment, then the query
 * parameters the base ServiceRequest adds, then one repeated weblab parameter per name.
 */
package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * GET /assignments: asks for the treatments of the weblabs named, one "weblab" query parameter each.
 */
class GetTreatmentAssignmentsRequest extends ServiceRequest {
    private static final String PATH = "assignments";
    private static final String WEBLAB = "weblab";

    private final Collection<String> mWeblabs;

    GetTreatmentAssignmentsRequest(IMobileWeblabClientAttributes clientAttributes, SessionInfo info,
            CustomerInfo customerInfo, Collection<String> weblabs) {
        super(clientAttributes, info, customerInfo);
        // The names are copied, so a caller changing its collection later does not change the URL;
        // a null collection throws NullPointerException here.
        mWeblabs = new ArrayList<String>(weblabs);
    }

    @Override
    void appendParamToUrl(Uri.Builder url) {
        url.appendEncodedPath(PATH);
        super.appendParamToUrl(url);
        // For weblabs A and B this gives ...&weblab=A&weblab=B, each value encoded by
        // appendQueryParameter.
        for (String weblab : mWeblabs) {
            url.appendQueryParameter(WEBLAB, weblab);
        }
    }
}
