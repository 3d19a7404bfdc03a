package com.amazon.weblab.mobile.model;

/**
 * Outcome of recording a trigger.
 */
public enum MobileWeblabTriggerResult {
    /** The service recorded the trigger. */
    RECORDED,
    /** The same trigger was recorded a short while ago, it was not sent again. */
    DISCARDED,
    /** The service holds another allocation for the weblab; the client adopts it. */
    ALLOCATION_MISMATCH,
    /** The service does not expect a trigger for this treatment (e.g. a default one). */
    OVERRIDDEN,
    /** The treatment is locked by the client. */
    OVERRIDDEN_LOCALLY;
}
