/*
 * Retrofit interface with a single GET that takes no parameters and fetches genres wrapped as an
 * AMZNGenreResponse.
 */
package com.amazon.edu.dialog.network.v2.genres;

import com.amazon.edu.dialog.network.responses.AMZNResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface AMZNGenreInterface
{
    /**
     * Interface fields are implicitly public static final, so this constant can be used in the
     * annotation below.
     */
    String ENDPOINT = "/v2/genres";

    @GET(AMZNGenreInterface.ENDPOINT)
    public Call<AMZNResponse<AMZNGenreResponse>> getGenres();
}
