package com.amazon.edu.dialog.network.v2.subscription;

import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface for API v2 Subscription.
 */
public interface AMZNSubscriptionInterface {

    /**
     * Prefix for every path in this interface. Joined with the suffixes it gives
     * "/v2/subscription/receipt", "/v2/subscription/status" and "/v2/subscription/sku". The
     * receipt call sends its three values as form fields in the body.
     */
    public static final String ENDPOINT = "/v2/subscription";

    /**
     * Custom call for update a user's receipt
     */
    @FormUrlEncoded
    @POST(ENDPOINT + "/receipt")
    Call<AMZNResponse<AMZNVoidResponse>> updateReceipt(
            @Field("userId") String userId,
            @Field("appStoreUserId") String appStoreUserId,
            @Field("receiptId") String receiptId);

    /**
     * Custom call to get a user's subscription status
     */
    @GET(ENDPOINT + "/status")
    Call<AMZNResponse<AMZNSubscriptionStatusResponse>> getSubscriptionStatus(
            @Query("userId") String userId);

    /**
     * Custom call to get the current SKU
     */
    @GET(ENDPOINT + "/sku")
    Call<AMZNResponse<AMZNSkuResponse>> getCurrentSku();
}
