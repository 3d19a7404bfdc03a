/*
 * Turns a Counter into one JSON object in the PMET GenericMetric layout. The object holds fixed
 * schema and producer ids, a fresh random message id and a UTC timestamp to the minute. It also
 * carries the application identifier as service name, the counter's name, value, unit and weight,
 * and wrapped marketplace and dimensions objects. Marketplace and app version are copied from the
 * PMET configuration when the formatter is built; later configuration changes do not reach an
 * existing formatter.
 */
package com.amazon.mls.performance.pmet.formatter;

import com.amazon.mls.config.Configuration;
import com.amazon.mls.performance.pmet.PmetLoggerConfiguration;
import com.amazon.mls.performance.pmet.metrics.Counter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A formatter for the {@link Counter} object that we want to format to a PMET entry
 *
 */
public class PmetEventFormatter {

    private static final String CURRENT_PMET_SCHEMA_ID = "nexus.GenericMetric.4";
    private static final String DEFAULT_PRODUCER_ID = "mbm_nexus_client";

    private static final String DEFAULT_OS_VALUE = "Android";

    private static final String SCHEMA_ID_KEY = "schemaId";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String PRODUCER_ID_KEY = "producerId";
    private static final String MESSAGE_ID_KEY = "messageId";
    private static final String SERVICE_NAME_KEY = "serviceName";
    private static final String MARKETPLACE_ID_KEY = "obfuscatedMarketplaceId";
    private static final String DIMENSIONS_KEY = "dimensions";
    private static final String METRIC_NAME_KEY = "metricKey";
    private static final String METRIC_VALUE_KEY = "value";
    private static final String WEIGHT_KEY = "weight";
    private static final String UNIT_KEY = "unit";

    private static final String MAP_KEY = "map";
    private static final String STRING_KEY = "string";

    private static final String OS_KEY = "os";
    private static final String APP_VERSION_KEY = "app-version";

    private String serviceName;
    private String obfMarketplaceId;
    private String appVersion;

    public PmetEventFormatter(PmetLoggerConfiguration loggerConfiguration) {

        this.obfMarketplaceId = loggerConfiguration.getObfuscatedMarketplace();
        this.appVersion = loggerConfiguration.getAppVersion();

        // Throws IllegalArgumentException when the application identifier is null or empty, so a
        // formatter never exists without a service name; a null marketplace or app version is
        // accepted and handled in formatEvent.
        this.serviceName = Configuration.getGlobalInstance().getApplicationIdentifier();
        if (this.serviceName == null || this.serviceName.isEmpty()) {
            throw new IllegalArgumentException("serviceName can't be null or empty!");
        }
    }

    /**
     * Will format an event in a JSON format
     * @param counter {@link Counter} to be formatted into a PMET counter
     * @return the resulting JSON
     */
    public JSONObject formatEvent(Counter counter) throws JSONException {

        JSONObject pmetEvent = new JSONObject();

        pmetEvent.put(SCHEMA_ID_KEY, CURRENT_PMET_SCHEMA_ID);

        pmetEvent.put(TIMESTAMP_KEY, getCurrentISOTime());

        pmetEvent.put(PRODUCER_ID_KEY, DEFAULT_PRODUCER_ID);

        pmetEvent.put(MESSAGE_ID_KEY, generateMessageId());

        pmetEvent.put(SERVICE_NAME_KEY, this.serviceName);

        pmetEvent.put(METRIC_NAME_KEY, counter.getCounterName());

        pmetEvent.put(METRIC_VALUE_KEY, counter.getCounterValue());

        pmetEvent.put(UNIT_KEY, counter.getMetricUnit().getName());

        pmetEvent.put(WEIGHT_KEY, counter.getMetricWeight());

        // A missing marketplace is still written, as an explicit JSON null, so the key is always
        // present; otherwise the id is nested in an object under the key string.
        if (this.obfMarketplaceId == null) {
            pmetEvent.put(MARKETPLACE_ID_KEY, JSONObject.NULL);
        } else {
            pmetEvent.put(MARKETPLACE_ID_KEY, new JSONObject().put(STRING_KEY, this.obfMarketplaceId));
        }

        // The os dimension is always Android, and app-version is added only when set; the map is
        // nested under a map key, so with version 1.2 dimensions holds map with os Android and
        // app-version 1.2.
        Map<String, String> dimensionsMap = new HashMap<String, String>();
        dimensionsMap.put(OS_KEY, DEFAULT_OS_VALUE);
        if (this.appVersion != null) {
            dimensionsMap.put(APP_VERSION_KEY, this.appVersion);
        }
        JSONObject dimensionsWrapper = new JSONObject().put(MAP_KEY, new JSONObject(dimensionsMap));
        pmetEvent.put(DIMENSIONS_KEY, dimensionsWrapper);

        return pmetEvent;

    }

    /**
     * A random UUID gives every formatted event its own id, so formatting the same counter twice
     * yields different messageId values.
     */
    private String generateMessageId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe; the pattern
     * stops at minutes with a literal Z, so 14:05:59 UTC prints as T14:05Z.
     */
    private String getCurrentISOTime() {

        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        df.setTimeZone(tz);
        return df.format(new Date());
    }
}
