/*
 * Retrofit interface that loads the list of events for a profile, with a boolean preview flag sent
 * as a query parameter.
 */
package com.amazon.edu.dialog.network.v2.events;

import com.amazon.edu.dialog.network.responses.AMZNResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AMZNEventsInterface
{
    /**
     * The boolean is sent as text, so the request carries preview=true or preview=false.
     */
    @GET("/v2/events")
    Call<AMZNResponse<List<AMZNEvent>>> getEvents(@Query("profileId") String profileId,
                                            @Query("preview") boolean preview);
}
