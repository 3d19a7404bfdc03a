package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.concurrent.Future;

/**
 * Simple holder for getTreatmentAndTrigger atomic operation result.
 * Consists of treatment and future continuation for trigger
 */
class MobileWeblabTreatmentAndTriggerResult implements IMobileWeblabTreatmentAndTriggerResult {

	/**
	 * Treatment value for which the recording of trigger is requested 
	 */
	private TreatmentAssignment mTreatment;
	
	/**
	 * Future task used to continue trigger recording
	 */
	private Future<MobileWeblabTriggerResult> mFuture;
	
	/**
	 * Simple constructor. Caller must ensure not null values are passed, otherwise
	 * the IllegalArgumentException will be thrown 
	 * @param treatment
	 * @param trigger
	 */
	MobileWeblabTreatmentAndTriggerResult(TreatmentAssignment treatment, Future<MobileWeblabTriggerResult> trigger) throws IllegalArgumentException {
	    // Both arguments are checked here because getTreatment dereferences mTreatment and the
	    // getters never re-check for null.
	    if (treatment == null) {
            throw new IllegalArgumentException("treatment can't be null");
        }
        if (trigger == null) {
            throw new IllegalArgumentException("trigger can't be null");
        }
        this.mTreatment = treatment;
        this.mFuture = trigger;		
	}
	
	/**
	 * Treatment value for which the recording of trigger is requested 
	 */
	public String getTreatment () {
		// Returns only the treatment string; the assignment object itself is not exposed.
		return mTreatment.getTreatment();
	}
 
	/**
	 * Future task used to continue trigger recording
	 */
	public Future<MobileWeblabTriggerResult> getFutureMobileWeblabTrigger() {
		// If recording fails, get() on this future throws ExecutionException wrapping the
		// MobileWeblabException.
		return mFuture;
	}
	
}
