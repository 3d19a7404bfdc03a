package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;

import java.util.concurrent.Future;

/**
 * A treatment and the pending recording of its trigger.
 */
public interface IMobileWeblabTreatmentAndTriggerResult {

    String getTreatment();

    Future<MobileWeblabTriggerResult> getFutureMobileWeblabTrigger();
}
