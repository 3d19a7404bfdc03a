/*
 * Retrofit interface that fetches the in-app messages for a profile as a list of AMZNInAppMessage
 * objects.
 */
package com.amazon.edu.dialog.network.v2.inappmessages;

import com.amazon.edu.dialog.network.responses.AMZNResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AMZNInAppMessagesInterface
{
    /**
     * The isPreview flag goes out as the "preview" query parameter, as the text true or false.
     */
    @GET("/v2/inappmessages")
    Call<AMZNResponse<List<AMZNInAppMessage>>> getInAppMessages(@Query("profileId") String profileId,
                                                            @Query("preview") boolean isPreview);
}
