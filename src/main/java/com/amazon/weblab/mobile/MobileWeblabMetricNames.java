/*
 * Holds the string names of the SDK's internal metrics, grouped under banner comments by the
 * component that reports them. The class cannot be instantiated, so its fields are only reached
 * statically. For example, WeblabBase passes its WEBLAB_BASE_* names straight to
 * MobileWeblabMetricTask when it records a trigger.
 */
package com.amazon.weblab.mobile;

/**
 * Defines names of the MobileWeblab metrics (internal SDK metrics).
 * 
 * Every name should be uniq within a class
 */
public final class MobileWeblabMetricNames {

    /**
     * A private constructor and no factory method mean no instance can exist, so callers only use
     * the static fields.
     */
    private MobileWeblabMetricNames() {
        // prevent instantiating
    }

    /**
     * The values in this ungrouped block carry no component prefix, unlike the sectioned groups
     * that follow.
     */
    public static final String CLEAN_UP_EXPIRED_ASSIGNMENT = "CleanUpExpiredAssignment";
    public static final String CLEAN_UP_DEFAULT_ASSIGNMENT = "CleanUpDefaultAssignment";
    public static final String CACHED_ASSIGNMENTS = "CachedAssignments";

    /**
     * This field has no final modifier, so unlike its neighbours it is not a compile-time constant
     * and can be reassigned at runtime.
     */
    public static String PLATFORM_WEBLAB_GET_BEFORE_SET = "PlatformWeblabGetBeforeSet";
    public static final String WEBLAB_ADD_DYNAMIC_WEBLAB = "DynamicWeblabAdded_"; // prefix

    
    /********************************************************************************************
     * Repository
     */
    
    public static final String REPOSITORY_GET_TREATMENT_ASSIGNMENT_ON_INVALIDATED = "RepositoryGetTreatmentAssignmentInvalidated";
    /**
     * Each repository name starts with "Repository", so these metrics group together whatever the
     * reporting backend.
     */
    public static final String REPOSITORY_GET_TREATMENT_ASSIGNMENT_NOT_IN_REPO = "RepositoryGetTreatmentAssignmentNotInRepo";
    /**
     * The save and restore groups each have a success name, an IO error name and a parse error
     * name, plus a separate "Time" name for the duration.
     */
    public static final String REPOSITORY_SAVE_WRITE_BACKUP_SUCCESS = "RepositorySaveWriteBackupSuccess";
    public static final String REPOSITORY_SAVE_WRITE_BACKUP_IO_ERROR = "RepositorySaveWriteBackupIOError";
    public static final String REPOSITORY_SAVE_WRITE_BACKUP_PARSE_ERROR = "RepositorySaveWriteBackupParseError"; 
    public static final String REPOSITORY_SAVE_WRITE_BACKUP_TIME = "RepositorySaveWriteBackupTime"; 
    public static final String REPOSITORY_RESTORE_READ_BACKUP_SUCCESS = "RepositoryRestoreReadBackupSuccess";
    public static final String REPOSITORY_RESTORE_READ_BACKUP_IO_ERROR = "RepositoryRestoreReadBackupIOError";
    public static final String REPOSITORY_RESTORE_READ_BACKUP_PARSE_ERROR = "RepositoryRestoreReadBackupParseError";
    public static final String REPOSITORY_RESTORE_READ_BACKUP_TIME = "RepositoryRestoreReadBackupTime"; 
    
    
    /********************************************************************************************
     * ServiceProxy
     */

    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_NULL_OR_EMPTY_FAILURE =
            "ServiceProxyGetTreatmentAssignmentsNullOrEmptyFailure";
    /**
     * Get-assignment outcomes are split into a general failure, a null-or-empty failure, success
     * and a separate invoke-time name.
     */
    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_SUCCESS =
            "ServiceProxyGetTreatmentAssignmentsSuccess";
    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_FAILURE =
            "ServiceProxyGetTreatmentAssignmentsFailure";
    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_INVOKE_TIME =
            "ServiceProxyGetTreatmentAssignmentsInvokeTime";
    /**
     * Record-trigger names cover a discard as well as success, failure, too-long URI and invoke
     * time, each distinct from the get-assignment names above.
     */
    public static final String SERVICE_PROXY_RECORD_TRIGGER_DISCARD_TRIGGER = "ServiceProxyRecordTriggerDiscardTrigger";
    public static final String SERVICE_PROXY_RECORD_TRIGGER_SUCCESS = "ServiceProxyRecordTriggerSuccess";
    public static final String SERVICE_PROXY_RECORD_TRIGGER_FAILURE = "ServiceProxyRecordTriggerFailure";
    public static final String SERVICE_PROXY_RECORD_TRIGGER_INVOKE_TIME = "ServiceProxyRecordTriggerInvokeTime";
    public static final String SERVICE_PROXY_RECORD_TRIGGER_FAILURE_URI_TOO_LONG = "ServiceProxyRecordTriggerFailureURITooLong";
    /**
     * The constant name says ServiceProxy, but its value uses the WeblabGetAssignmentSplit prefix
     * shared by the splitting group further down.
     */
    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENT_UKNOWN_ERROR = "WeblabGetAssignmentSplitUnknownError";

    
    /********************************************************************************************
     * ServiceClient
     */

    public static final String SERVICE_CLIENT_INVOKE_RETRIES = "ServiceClientInvokeRetries";
    /**
     * A retry count, a plain failure and a max-retries failure are kept as separate names, so
     * repeated attempts and a final give-up can be told apart.
     */
    public static final String SERVICE_CLIENT_INVOKE_FAILURE = "ServiceClientInvokeFailure";
    public static final String SERVICE_CLIENT_INVOKE_MAX_RETRIES_REACHED_FAILURE =
            "ServiceClientInvokeMaxRetriesReachedFailure";
    /**
     * HTTP OK and HTTP No Content each have their own name, so the two responses are counted
     * separately.
     */
    public static final String SERVICE_CLIENT_INVOKE_HTTP_OK = "ServiceClientInvokeHttpOk";
    public static final String SERVICE_CLIENT_INVOKE_HTTP_NO_CONTENT = "ServiceClientInvokeHttpNoContent";
    public static final String SERVICE_CLIENT_INVOKE_REQ_TOO_LONG_SERVICE_RESP =
            "ServiceClientInvokeReqTooLongServiceResp";
    
    
    /*******************************************************************************
     * RequestFilterCache
     */

    public static final String REQUEST_FILTER_CACHE_ADD_TRIGGER_REQUEST = "RequestFilterCacheAddTriggerRequest";

    public static final String REQUEST_FILTER_CACHE_ON_REMOVAL = "RequestFilterCacheOnRemoval";
    

    /*******************************************************************************
     * ServiceRequest
     */    

    public static final String SERVICE_REQUEST_HOST_APP_NAME_EXCEPTION =
            "ServiceRequestHostAppException";

    /**
     * The value contains "Package" although the constant name does not, so searches by value and
     * by name differ.
     */
    public static final String SERVICE_REQUEST_HOST_APP_EMPTY = "ServiceRequestPackageHostAppEmpty";


    /**********************
     * ServiceResponse
     */
    public static final String SERVICE_RESPONSE_INVALID_WEBLAB = "ServiceResponseInvalidWeblab";


    /**************************************************************
     *  WeblabClientBase
     */

    public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_LOCKED_WEBLAB =
            "WeblabClientBaseGetWeblabLockedWeblab";
    /**
     * The value ends with an underscore, like the DynamicWeblabAdded_ prefix, while the failure
     * name next to it does not.
     */
    public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_SUCCESS = "WeblabClientBaseGetWeblabSuccess_";
    public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_FAILURE = "WeblabClientBaseGetWeblabFailure";
    public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_NOT_REGISTERED =
            "WeblabClientBaseGetWeblabNotRegistered";
    /**
     * A general default name is kept beside dynamic and static variants of the same default-filled
     * case.
     */
    public static final String WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET = "WeblabClientBaseGetWeblabDefaultFilledByClient";
    public static final String WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET_DYNAMIC = "WeblabClientBaseGetWeblabDefaultFilledByClientDynamic";
    public static final String WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET_STATIC = "WeblabClientBaseGetWeblabDefaultFilledByClientStatic";
    public static final String WEBLAB_CLIENT_BASE_CACHE_LISTENER_REFRESH_ON_CACHE_MISS = "WeblabClientBaseCacheListenerRefreshOnCacheMiss";
    
    
    /***************************************************************
     * WeblabBase
     */

    public final static String WEBLAB_BASE_RECORD_TRIGGER_SUCCESS = "WeblabBaseRecordTriggerSuccess";
    /**
     * WeblabBase reports this when the treatment is neither locked nor triggerable, passing the
     * name unchanged. It uses logMetric when periodic reporting is disabled, otherwise
     * incrementPeriodicMetric with 1.0.
     */
    public final static String WEBLAB_BASE_RECORD_TRIGGER_OVERRIDEN = "WeblabBaseRecordTriggerOverriden_";
    /**
     * WeblabBase logs this when the treatment is locked and returns OVERRIDDEN_LOCALLY without
     * calling the proxy; success is logged only after the proxy call returns.
     */
    public final static String WEBLAB_BASE_RECORD_TRIGGER_OVERRIDEN_LOCALLY = "WeblabBaseRecordTriggerOverridenLocally";
    /**
     * WeblabBase logs this with the MobileWeblabException message through logErrorMetric, then
     * rethrows, so the Future fails.
     */
    public final static String WEBLAB_BASE_RECORD_TRIGGER_FAILURE = "WeblabBaseRecordTriggerFailure";
    
    
    /*****************************************************************
     * Get assignment request splitting
     */

    public static final String WEBLAB_GET_ASSIGNMENT_SINGLE_WEBLAB_TOO_LONG = "WeblabGetAssignmentSingleWeblabTooLongError";
    /**
     * These two request-length names differ only in their Dcm and Mls endings, and their values
     * use an Mwac prefix rather than Weblab.
     */
    public static final String WEBLAB_GETASSIG_REQUEST_LENGTH_DCM = "MwacGetAssignmentsRequestLenDcm";
    public static final String WEBLAB_GETASSIG_REQUEST_LENGTH_MLS = "MwacGetAssignmentsRequestLenMls";
    /**
     * The depth-limit and split-try names sit with the too-long-single-weblab name, so every
     * splitting outcome shares the WeblabGetAssignment prefix.
     */
    public static final String WEBLAB_GET_ASSIGNMENT_MAX_DEPTH_REACHED = "WeblabGetAssignmentMaxDepthReachedError";
    public static final String WEBLAB_GET_ASSIGNMENT_SPLITTING_TRY = "WeblabGetAssignmentSplitTry";
    
    
    /*****************************************************************
     * Executor
     */
    
    public static final String WEBLAB_EXECUTOR_EXCEPTION = "WeblabExecutorError";
    
    
    /*****************************************************************
     * ServiceProxy record trigger
     */
    public static final String SERVICE_PROXY_RECORD_TRIGGER_ALLOCATION_MISMATCH = "ServiceProxyRecordTriggerAllocationMismatch";


}
