// Stand-in for Amazon Appstore in-app purchasing's PurchaseResponse: answer to PurchasingService.purchase.
package com.amazon.device.iap.model;

public class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestStatus mStatus;
    private final Receipt mReceipt;

    public PurchaseResponse(RequestStatus status, Receipt receipt) {
        mStatus = status;
        mReceipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    /** The new receipt of a SUCCESSFUL purchase, null otherwise. */
    public Receipt getReceipt() {
        return mReceipt;
    }
}
