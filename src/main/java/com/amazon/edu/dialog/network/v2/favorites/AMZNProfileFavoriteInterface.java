/*
 * Retrofit interface for a profile's favourite stories. All three calls share one endpoint and
 * differ only by HTTP method: GET lists the stories, POST adds one, and DELETE removes one, each
 * identified by profile and story id.
 */
package com.amazon.edu.dialog.network.v2.favorites;

import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AMZNProfileFavoriteInterface
{
    public static final String ENDPOINT = "/v2/profile/favorites";

    /**
     * Returns the stories as StoryModel objects inside an AMZNStoryFavoriteListResponse.
     */
    @GET(AMZNProfileFavoriteInterface.ENDPOINT)
    Call<AMZNResponse<AMZNStoryFavoriteListResponse>> getAllFavorites(@Query("profileId") String profileId);

    /**
     * FormUrlEncoded is required by the Field parameters, and it puts both ids in the request body
     * rather than the URL.
     */
    @FormUrlEncoded
    @POST(AMZNProfileFavoriteInterface.ENDPOINT)
    Call<AMZNResponse<AMZNVoidResponse>> setStoryAsFavorite(@Field("profileId") String profileId,
                                                            @Field("storyId") String storyId);

    /**
     * Unlike the POST, this call sends both ids as query parameters, because it has no form body.
     */
    @DELETE(AMZNProfileFavoriteInterface.ENDPOINT)
    Call<AMZNResponse<AMZNVoidResponse>> removeStoryAsFavorite(@Query("profileId") String profileId,
                                                               @Query("storyId") String storyId);
}
