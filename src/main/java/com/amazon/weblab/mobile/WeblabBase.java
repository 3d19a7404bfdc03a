package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.service.IServiceProxy;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Base weblab implementation
 */
class WeblabBase implements IMobileWeblab {

    /**
     * Assignment, corresponding to the customer
     */
    private TreatmentAssignment mTreatment = null;

    /**
     * Instance of the session's weblab service request
     */
    private SessionInfo mSessionInfo = null;

    /**
     * Instance of the customer's weblab service request eponymous container
     */
    private CustomerInfo mCustomerInfo = null;

    /**
     * Service proxy used for actual weblab request perform
     */
    private IServiceProxy mProxy = null;

    /**
     * Client identifier, attached to the reported metrics
     */
    private String mClientIdentifier = null;

    /**
     * Executor service, used for asynchronously processing
     */
    private ExecutorService mExecutor;

    /**
     * Simple constructor
     * @param treatment
     * @param session
     * @param customer
     * @param executor
     * @param proxy
     * @param clientIdentifier
     */
    WeblabBase(TreatmentAssignment treatment, SessionInfo session, CustomerInfo customer,
            ExecutorService executor, IServiceProxy proxy, String clientIdentifier) {
        // Every field is validated up front so that the asynchronous trigger task never meets a
        // null field.
        if (treatment == null) {
            throw new IllegalArgumentException("treatment can't be null");
        }
        if (session == null) {
            throw new IllegalArgumentException("session can't be null");
        }
        if (customer == null) {
            throw new IllegalArgumentException("customer can't be null");
        }
        if (executor == null) {
            throw new IllegalArgumentException("executor can't be null");
        }
        // A shut-down executor would reject every submit in recordTrigger. This checks only at
        // construction; a later shutdown still surfaces as RejectedExecutionException.
        if (executor.isShutdown()) {
            throw new IllegalArgumentException("executor can't be shut down");
        }
        if (proxy == null) {
            throw new IllegalArgumentException("proxy can't be null");
        }
        // Every metric is tagged with this identifier, so an empty value is rejected as well as
        // null.
        if (clientIdentifier == null || clientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("clientIdentifier can't be null nor empty");
        }
        this.mTreatment = treatment;
        this.mSessionInfo = session;
        this.mCustomerInfo = customer;
        this.mExecutor = executor;
        this.mProxy = proxy;
        this.mClientIdentifier = clientIdentifier;
    }

    /**
     * Getter of the weblab name
     */
    public String getName() {
    	return mTreatment.getWeblabName();
    }

    /**
     * Helper method, encapsulating actual service client invocation. Expected to be invoked in thread
     * Controls exceptions handling.
     * You MUST NOT invoke it from the UI thread
     * 
     * @return result of the trigger recording
     * @throws MobileWeblabException
     */
    private MobileWeblabTriggerResult recordTriggerImpl() throws MobileWeblabException {
        try {
        	MobileWeblabTriggerResult result = null;
        	// Order matters: the locked check runs before canTrigger, so a locked treatment never
        	// reaches the proxy, even when canTrigger would be true.
        	if (mTreatment.isLocked()) {
				result = MobileWeblabTriggerResult.OVERRIDDEN_LOCALLY;
				MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_OVERRIDEN_LOCALLY, mClientIdentifier);
            } else if (mTreatment.canTrigger()) {
            	// The proxy receives a new CustomerInfo built from the directed id only, not the
            	// stored instance.
            	result = this.mProxy.recordTrigger(this.mTreatment, this.mSessionInfo,
	    					new CustomerInfo(this.mCustomerInfo.getDirectedId()));
		    	// Reached only if the proxy call returned without throwing.
		    	MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_SUCCESS, 
		    										mClientIdentifier);
            } else {
            	result = MobileWeblabTriggerResult.OVERRIDDEN;
            	
            	// With periodic reporting disabled, each overridden trigger is logged at once.
            	// Otherwise it is added to the periodic counter in steps of 1.0.
            	if( PlatformWeblabsGlobalState.isPeriodicMetricReportingDisabled() ) {
                    MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_OVERRIDEN, 
                            mClientIdentifier);
            	} else {
                    MobileWeblabMetricTask.incrementPeriodicMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_OVERRIDEN, 
                            mClientIdentifier, 1.0);
            	}
            }

            return result;

        } catch (MobileWeblabException e) {
        	// The failure is recorded, then the same exception is rethrown so the submitted future
        	// completes exceptionally.
        	MobileWeblabMetricTask.logErrorMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_FAILURE,
        			e.getMessage(), mClientIdentifier);
            throw e;
        }

    }

    /**
     * Triggers artifact, used for successful treatment perform recording. 
     * The recording is performed asynchronously on the executor.
     * 
     * You also MUST NOT invoke this method for cases, when treatment was not actually performed.
     * 
     * @throws RejectedExecutionException if the task can't be scheduled for execution
     */
    public Future<MobileWeblabTriggerResult> recordTrigger()
            throws RejectedExecutionException {
    	// Returns as soon as the task is queued. Errors from recordTriggerImpl appear only when
    	// the caller calls get() on the returned future.
    	return this.mExecutor.submit(new Callable<MobileWeblabTriggerResult>() {

            public MobileWeblabTriggerResult call() throws MobileWeblabException {
            	return recordTriggerImpl();
            }
        });
    }

    /**
     * Getter of the inner treatment assignment. 
     * Caller must perform specific action according the assigned treatment.
     */
    public String getTreatmentAssignment() {
        // Returns the treatment string held since construction; it is never refreshed afterwards.
        return this.mTreatment.getTreatment();
    }
    
    /**
	 * Trigger recording should be considered as a mandatory part of the treatment performing, so atomic operation is preferred.
     * 
	 * Triggers the weblab service regarding treatment performing for current
	 * customer. Treatment must be obtained within this method.
	 * 
	 * @throws RejectedExecutionException
	 */
    public MobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger() throws RejectedExecutionException {

        // the trigger is initiated within current thread, paired with the treatment held by this instance
        return new MobileWeblabTreatmentAndTriggerResult(this.mTreatment, this.recordTrigger());
    }
    

}
