/*
 * Gson model for a subscription status reply. The object under subscriptionStatus maps to the
 * inner SubscriptionStatus, which keeps status and previewEndDate as raw strings without parsing
 * them.
 */
package com.amazon.edu.dialog.network.v2.subscription;

import com.google.gson.annotations.SerializedName;

public class AMZNSubscriptionStatusResponse {

    @SerializedName("subscriptionStatus")
    public SubscriptionStatus subscriptionStatus;

    public AMZNSubscriptionStatusResponse() { }

    public class SubscriptionStatus{
        @SerializedName("status")
        public String status;

        @SerializedName("previewEndDate")
        public String previewEndDate;
    }
}
