/*
 * Retrofit declarations to save and read one profile's rating of one story at /v2/profile/rating.
 * The POST sends profileId, storyId and rating as form fields, and the GET sends the two ids as
 * query parameters.
 */
package com.amazon.edu.dialog.network.v2.rating;

import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AMZNRatingInterface {

    String ENDPOINT = "/v2/profile/rating";

    @FormUrlEncoded
    @POST(ENDPOINT)
    Call<AMZNResponse<AMZNVoidResponse>> setRatingOfStory(
            @Field("profileId") String profileId,
            @Field("storyId") String storyId,
            @Field("rating") int rating);

    @GET(ENDPOINT)
    Call<AMZNResponse<AMZNRatingResponse>> getRatingOfStory(
            @Query("profileId") String profileId,
            @Query("storyId") String storyId);
}
