package com.amazon.weblab.mobile;

import java.util.concurrent.RejectedExecutionException;

/**
 * A weblab with the treatment the client holds for it.
 */
public interface IMobileWeblab {

    /**
     * Returns the treatment and records, in the background, that it was shown.
     *
     * @throws RejectedExecutionException if the trigger can't be scheduled
     */
    IMobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger() throws RejectedExecutionException;
}
