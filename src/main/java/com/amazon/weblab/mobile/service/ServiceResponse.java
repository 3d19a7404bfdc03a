package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.settings.Interval;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * ServiceResponse class represents the return of a Http call to service.
 * Response can have TTL through Cache-Control header fields.
 * Response can have a list of Assignments encode in json format.
 *
 */
class ServiceResponse {

    private static final String CACHE_CONTROL_KEY = "Cache-Control";
    private static final String MAX_AGE_PREFIX = "max-age";
    private static final String CONTENT_TYPE_KEY = "Content-Type";
    private static final String JSON_CONTENT_TYPE = "application/json";


    private Interval mCacheControl;
    private Map<String, ServiceAssignment> mTreatments;

    /**
     * Constructor to parse a response from service.
     *  @param headers  Http Headers
     * @param payload  json formatted data
     * @param clientIdentifier identifier of the weblab client
     * @throws IOException if service returns malformed data.
     */
    ServiceResponse(Map<String, List<String>> headers, String payload, String clientIdentifier)
                                        throws IOException {
        if (payload != null) {
            validateContentType(headers);
        }

        mCacheControl = getCacheControlValue(headers);
        mTreatments = ServiceAssignmentJSONParser.parse(payload, clientIdentifier);
    }


    /**
     * Returns TTl in the structure Interval.
     * If TTL is not set by service TTL returns null.
     *
     * @return ttl if specified by server. null is not specified.
     */
    Interval getTtl() {
        return mCacheControl;
    }

    /**
     * Returns weblab->Treatments information
     *
     * @return map of WebLab->Treatments
     */
    Map<String, ServiceAssignment> getAssignments() {
        return mTreatments;
    }

    private Interval getCacheControlValue(Map<String, List<String>> headers)
                                        throws IOException {
        Interval result = null;
        List<String> cacheControlList = headers.get(CACHE_CONTROL_KEY);

        if (cacheControlList != null && !cacheControlList.isEmpty()
            && cacheControlList.get(0) != null) {

            String cacheControlValue = headers.get(CACHE_CONTROL_KEY).get(0);
            boolean isCacheControlValid = false;

            /*
             * Check format as <key>=<value>
             */
            String[] cacheControlValueArray = cacheControlValue.split("=");
            if (cacheControlValueArray.length == 2
                    && MAX_AGE_PREFIX.equals(cacheControlValueArray[0].trim())) {

                String cacheTtlInString = cacheControlValueArray[1].trim();

                // Throws NumberFormatException if value is not a valid number.
                try {
                    result = new Interval(Long.parseLong(cacheTtlInString), TimeUnit.SECONDS);
                    isCacheControlValid = true;
                } catch (NumberFormatException e) {
                    // cacheControlValue is not a valid number
                }

            }

            if (!isCacheControlValid) {
                throw new IOException(String.format(
                        "Service returns cache control %s, expecting %s.", cacheControlValue,
                        MAX_AGE_PREFIX + "=<cache_control_value>"));
            }
        }

        return result;
    }

    private void validateContentType(Map<String, List<String>> headers) throws IOException {
        List<String> contentTypeList = headers.get(CONTENT_TYPE_KEY);
        if ((null == contentTypeList) || (contentTypeList.isEmpty())
                || (null == headers.get(CONTENT_TYPE_KEY).get(0))) {
            throw new IOException("Service doesn't return a content type.");
        } else if (!headers.get(CONTENT_TYPE_KEY).get(0).startsWith(JSON_CONTENT_TYPE)) {
            throw new IOException(String.format("Service returns type %s, expecting %s",
                    headers.get(CONTENT_TYPE_KEY).get(0), JSON_CONTENT_TYPE));
        }
    }
}
