// Stand-in for Amazon Appstore in-app purchasing's PurchaseUpdatesResponse: the receipts the user owns.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    private final List<Receipt> mReceipts;

    public PurchaseUpdatesResponse(List<Receipt> receipts) {
        mReceipts = receipts;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }
}
