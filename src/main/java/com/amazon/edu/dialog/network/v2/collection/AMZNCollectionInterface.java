/*
 * Retrofit interface that fetches one collection for a profile and returns it wrapped as an
 * AMZNCollectionResponse payload.
 */
package com.amazon.edu.dialog.network.v2.collection;

import com.amazon.edu.dialog.network.responses.AMZNResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AMZNCollectionInterface
{
    public static final String ENDPOINT = "/v2/collection";

    /**
     * Both arguments become query parameters, so getCollection("c1", "p1") requests
     * /v2/collection?id=c1&profileId=p1, and Retrofit leaves out a parameter whose value is null.
     */
    @GET(AMZNCollectionInterface.ENDPOINT)
    Call<AMZNResponse<AMZNCollectionResponse>> getCollection(@Query("id") String collectionId,
                                                             @Query("profileId") String profileId);
}
