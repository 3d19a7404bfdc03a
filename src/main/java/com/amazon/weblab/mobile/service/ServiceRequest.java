package com.amazon.weblab.mobile.service;

import android.content.Context;
import android.net.Uri;

import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.HashMap;
import java.util.Map;

/**
 * ServiceRequest class encapsulates all information needed to construct a call to service.
 * It also has a couple helper methods to set header and params in uri to generate a http request.
 *
 */
class ServiceRequest {
    private static final String accept = "accept";
    private static final String APPLICATION_JSON = "application/json";
    private static final String xClientId = "x-client-id";
    private static final String sessionId = "session-id";
    private static final String marketplaceId = "marketplace-id";
    private static final String directedId = "directed-id";
    private static final String appVersion = "app-version";
    private static final String os = "os";
    private static final String osVersion = "os-version";
    private static final String hostApp = "host-app";

    private String mSessionId;
    private String mMarketplaceId;
    private String mDirectedId;
    private String mAppVersion;
    private String mOS;
    private String mOSVersion;
    private String mXClientId;
    private Map<String, String> mClientAttributes;
    private String mClientIdentifier;
    private static final int APP_NAME_MAX_SIZE = 50;
    private static final String APP_NAME_TOO_LONG_SUFFIX = "...";


    ServiceRequest(IMobileWeblabClientAttributes clientAttributes, SessionInfo info,
                   CustomerInfo customerInfo) {
        if (info == null) {
            throw new IllegalArgumentException("info can't be null.");
        }
        if (clientAttributes == null) {
            throw new IllegalArgumentException("attributes can't be null.");
        }
        if (clientAttributes.getApplicationName() == null || clientAttributes.getApplicationName().isEmpty()) {
            throw new IllegalArgumentException("App name can't be null or empty.");
        }
        if (clientAttributes.getApplicationVersion() == null || clientAttributes.getApplicationVersion().isEmpty()) {
            throw new IllegalArgumentException("App version can't be null or empty.");
        }
        if (clientAttributes.getOSName() == null) {
            throw new IllegalArgumentException("OS can't be null.");
        }
        if (clientAttributes.getOSVersion() == null || clientAttributes.getOSVersion().isEmpty()) {
            throw new IllegalArgumentException("OS version can't be null or empty.");
        }
        if (clientAttributes.getClientAttributes() == null) {
            throw new IllegalArgumentException("client attributes can't be null");
        }
        mSessionId = info.getSessionId();
        mMarketplaceId = info.getMarketplaceId();
        mDirectedId = customerInfo.getDirectedId();
        mXClientId = clientAttributes.getApplicationName();
        mAppVersion = clientAttributes.getApplicationVersion();
        mOS = clientAttributes.getOSName().toString();
        mOSVersion = clientAttributes.getOSVersion();
        mClientAttributes = clientAttributes.getClientAttributes();
        mClientIdentifier = clientAttributes.getIdentifier();
    }

    /**
     * Returns request Headers needed to send to service
     * @return map of header field name to the value
     */
    Map<String, String> getHttpHeaders() {
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put(accept, APPLICATION_JSON);
        headerMap.put(xClientId, mXClientId);

        return headerMap;
    }

    /**
     * Facility to to be called to append the paramters required for a request to the provided Uri.Builder
     *
     * @param url The Uri.Builder that we need to append the parameters to
     */
    void appendParamToUrl(Uri.Builder url) {
        url.appendQueryParameter(sessionId, mSessionId);
        url.appendQueryParameter(marketplaceId, mMarketplaceId);
        if (mDirectedId != null && !mDirectedId.isEmpty()) {
            url.appendQueryParameter(directedId, mDirectedId);
        }
        url.appendQueryParameter(appVersion, mAppVersion);
        url.appendQueryParameter(os, mOS);
        url.appendQueryParameter(osVersion, mOSVersion);
        String hostAppName = getHostAppName();
        if (hostAppName != null) {
            url.appendQueryParameter(hostApp,  hostAppName);
        }
        for (Map.Entry<String, String> attr : mClientAttributes.entrySet()) {
            url.appendQueryParameter(attr.getKey(), attr.getValue());
        }
    }

    /**Host app name to append to this request, truncated to 50 characters plus a suffix if longer
     * @return Null to prevent being appended into to Uri or the host app
     */
    private String getHostAppName() {
        try {
            Context applicationContext = ApplicationContextHolder.getApplicationContext();
            String appName = applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager()).toString();

            //It is possible to set a blank string as an application name explicitly Or the call throws
            if(appName.equals("")){
                MobileWeblabMetricTask.logErrorMetric("ServiceRequestPackageHostAppEmpty",
                        "Empty String",
                        mClientIdentifier);
                return null;
            }

            if(appName.length() > APP_NAME_MAX_SIZE){
                appName = appName.substring(0, APP_NAME_MAX_SIZE) + APP_NAME_TOO_LONG_SUFFIX;
            }

            return appName;
        } catch (Exception e) {
            MobileWeblabMetricTask.logErrorMetric("ServiceRequestHostAppException", e.getMessage() , mClientIdentifier);
            return null;
        }
    }

    /**
     * ServiceRequest is used for http get method. Thus this method simply return
     * null.
     * @return null
     * @throws MobileWeblabException if fail to construct payload.
     */
    String constructPayload() throws MobileWeblabException {
        return null;
    }

}
