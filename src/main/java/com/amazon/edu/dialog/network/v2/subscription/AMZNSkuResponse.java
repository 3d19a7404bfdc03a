/*
 * Gson model holding the single sku string returned by the current-SKU call.
 */
package com.amazon.edu.dialog.network.v2.subscription;

import com.google.gson.annotations.SerializedName;

public class AMZNSkuResponse {

    @SerializedName("sku")
    public String sku;

    public AMZNSkuResponse() {
    }
}
