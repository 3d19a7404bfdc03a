/*
 * Retrofit declarations for a profile's reading progress per story. batchGetProgress fetches a
 * list of entries for one profile, getProgressForStory fetches one entry, and
 * updateReadingProgress posts a new value as form fields. The POST and the single GET share one
 * path and differ only by HTTP method.
 */
package com.amazon.edu.dialog.network.v2.progress;

import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AMZNProgressInterface {

    String ENDPOINT = "/v2/profile/progress";

    @GET(ENDPOINT + "/batch")
    Call<AMZNResponse<AMZNProgressListResponse>> batchGetProgress(
            @Query("profileId") String profileId);

    @FormUrlEncoded
    @POST(ENDPOINT)
    Call<AMZNResponse<AMZNVoidResponse>> updateReadingProgress(
            @Field("profileId") String profileId,
            @Field("storyId") String storyId,
            @Field("progress") double progress);

    @GET(ENDPOINT)
    Call<AMZNResponse<AMZNProgressResponse>> getProgressForStory(
            @Query("profileId") String profileId,
            @Query("storyId") String storyId);
}
