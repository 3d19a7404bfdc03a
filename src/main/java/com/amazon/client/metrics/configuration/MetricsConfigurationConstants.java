/*
 * Groups the string names of configuration fields (channels, pipelines, batch queues,
 * transmitters, transport, HTTP and codec settings) with lower and upper limits for the numeric
 * settings. The limits come in MIN_/MAX_ pairs: times are in milliseconds, and sizes are in bytes
 * or entry counts. Every member except the public asset file path is protected, so only this
 * package and subclasses can see it.
 */
package com.amazon.client.metrics.configuration;

public class MetricsConfigurationConstants {
    protected static final String CHANNEL_TYPE_FIELD = "Channels";
    protected static final String TYPE_FIELD = "Type";
    protected static final String DIRECTORY_PREFIX_FIELD = "DirectoryPrefix";
    protected static final String PIPELINE_CONFIGURATION_FIELD = "PipelineConfiguration";
    protected static final String HIGH_PRIORITY_PIPELINE_FIELD = "HighPriority";
    protected static final String RESERVED_FOR_LOCATION_SERVICE_PRIORITY_PIPELINE_FIELD =
            "ReservedForLocationServicePriority";
    protected static final String RESERVED_FOR_NON_ANONYMOUS_METRICS_PRIORITY_PIPELINE_FIELD =
            "ReservedForNonAnonymousMetricsPriority";
    protected static final String NORMAL_PRIORITY_PIPELINE_FIELD = "NormalPriority";
    protected static final String CHECK_BATCH_OPEN_TIME_MILLIS_FIELD = "CheckBatchOpenTimeMillis";
    protected static final String MAX_BATCH_OPEN_TIME_MILLIS_FIELD = "MaxBatchOpenTimeMillis";
    protected static final String EXPIRY_TIME_MILLIS_FIELD = "ExpiryTimeMillis";
    protected static final String PURGE_PERIOD_MILLIS_FIELD = "PurgePeriodMillis";
    protected static final String TRANSMISSION_PERIOD_MILLIS_FIELD = "TransmissionPeriodMillis";
    protected static final String BATCH_QUEUE_CONFIGURATION_FIELD = "BatchQueueConfiguration";
    protected static final String BATCH_QUEUE_TYPE_FIELD = "BatchQueueType";
    protected static final String BATCH_QUEUE_DIRECTORY_PREFIX_FIELD =
            "BatchQueueDirectoryPrefix";
    protected static final String MAX_BATCH_QUEUE_ENTRIES_FIELD = "MaxBatchQueueEntries";
    protected static final String MAX_BATCH_QUEUE_CAPACITY_BYTES_FIELD =
            "MaxBatchQueueCapacityBytes";
    protected static final String MAX_NUM_ENTRIES_PER_BATCH_FIELD = "MaxBatchEntries";
    protected static final String MAX_SIZE_PER_BATCH_BYTES_FIELD = "MaxBatchSizeBytes";
    protected static final String BATCH_TRANSMITTER_TYPE_FIELD = "BatchTransmitterType";
    protected static final String NETWORK_TYPES_FIELD = "NetworkTypes";
    protected static final String TRANSPORT_TYPE_FIELD = "TransportType";
    protected static final String HTTP_CONFIGURATION_FIELD = "HttpConfiguration";
    public static final String CONFIGURATION_ASSET_FILE_PATH = "metrics_configuration";
    protected static final String HTTP_REQUEST_SIGNER_TYPE_FIELD = "RequestSignerType";
    protected static final String HTTP_URL_ENDPOINT_FIELD = "UrlEndpoint";
    protected static final String HTTP_STATIC_CREDENTIAL_URL_ENDPOINT_FIELD =
            "StaticCredentialUrlEndpoint";
    protected static final String HTTP_CONNECT_TIMEOUT_FIELD = "ConnectTimeout";
    protected static final String HTTP_READ_TIMEOUT_FIELD = "ReadTimeout";
    protected static final String HTTP_WAKE_LOCK_TIMEOUT_FIELD = "WakeLockTimeout";
    protected static final String CODEC_CONFIGURATION_FIELD = "CodecConfiguration";
    /**
     * Holds the same "Type" string as TYPE_FIELD, under a separate name for the codec
     * configuration's type key.
     */
    protected static final String CODEC_TYPE_FIELD = "Type";
    protected static final String CODEC_VERSION_FIELD = "Version";

    protected static final long MIN_CHECK_BATCH_OPEN_TIME_MILLIS = 500;
    /**
     * Evaluates to 86,400,000 ms, which fits in int range, so plain int arithmetic is enough here.
     */
    protected static final long MAX_CHECK_BATCH_OPEN_TIME_MILLIS =
        1000 * 60 * 60 * 24; // One day
    /**
     * The shortest allowed maximum batch open time equals the shortest check interval, 500 ms.
     */
    protected static final long MIN_MAX_BATCH_OPEN_TIME_MILLIS =
        MIN_CHECK_BATCH_OPEN_TIME_MILLIS;
    /**
     * Evaluates to 604,800,000 ms, still below the int limit of 2,147,483,647, so no long literal
     * is needed.
     */
    protected static final long MAX_MAX_BATCH_OPEN_TIME_MILLIS =
        1000 * 60 * 60 * 24 * 7; // One week.
    protected static final long MIN_EXPIRY_TIME_MILLIS = 1000 * 60 * 60 * 24; // One day.
    /**
     * 45 days is 3,888,000,000 ms, which is beyond int range; the 1000L literal makes the whole
     * product long arithmetic, and without it the int product would overflow before widening.
     */
    protected static final long MAX_EXPIRY_TIME_MILLIS =
        1000L * 60 * 60 * 24 * 45; // 45 days.
    /**
     * Allows a purge period from 3,600,000 ms up to 259,200,000 ms.
     */
    protected static final long MIN_PURGE_PERIOD_MILLIS =
        1000 * 60 * 60; // One hour.
    protected static final long MAX_PURGE_PERIOD_MILLIS =
        1000 * 60 * 60 * 24 * 3; // Three days.
    /**
     * Allows a transmission period from 10,000 ms up to 86,400,000 ms.
     */
    protected static final long MIN_TRANSMISSION_PERIOD_MILLIS = 1000 * 10; // 10 seconds.
    protected static final long MAX_TRANSMISSION_PERIOD_MILLIS =
        1000 * 60 * 60 * 24; // One day.
    /**
     * The batch queue may hold 1 to 10,000 entries, within a capacity of 1,024 to 10,485,760
     * bytes.
     */
    protected static final int MIN_MAX_BATCH_QUEUE_ENTRIES = 1;
    protected static final int MAX_MAX_BATCH_QUEUE_ENTRIES = 10_000;
    protected static final int MIN_MAX_BATCH_QUEUE_CAPACITY_BYTES = 1024; // 1K.
    protected static final int MAX_MAX_BATCH_QUEUE_CAPACITY_BYTES =
        1024 * 1024 * 10; // 10M.
    /**
     * A single batch may hold 1 to 1,000,000 entries, within a size of 1,024 to 1,048,576 bytes.
     */
    protected static final int MIN_MAX_NUM_ENTRIES_PER_BATCH = 1;
    protected static final int MAX_MAX_NUM_ENTRIES_PER_BATCH = 1_000_000;
    protected static final int MIN_MAX_SIZE_PER_BATCH_BYTES = 1024; // 1K.
    protected static final int MAX_MAX_SIZE_PER_BATCH_BYTES = 1024 * 1024; // 1M
}
