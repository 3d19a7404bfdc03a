/*
 * Retrofit interface with a single GET that loads a profile's parent dashboard, meaning its
 * stories and metrics, as an AMZNParentDashboardResponse.
 */
package com.amazon.edu.dialog.network.v2.parent;

import com.amazon.edu.dialog.network.responses.AMZNResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AMZNParentDashboardInterface
{
    public static final String ENDPOINT = "/v2/getparentdashboard";

    @GET(AMZNParentDashboardInterface.ENDPOINT)
    Call<AMZNResponse<AMZNParentDashboardResponse>> get(@Query("profileId") String profileId);
}
