package com.amazon.edu.dialog.network.v2.user;

import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface for API v2 User.
 */
public interface AMZNUserInterface {

    /**
     * Prefix for these paths. createUser posts form fields to "/v2/user/new", and getUser sends
     * amazonDirectedId as a query parameter on "/v2/user" itself.
     */
    public static final String ENDPOINT = "/v2/user";

    /**
     * Custom call to create a new user
     */
    @FormUrlEncoded
    @POST(ENDPOINT + "/new")
    Call<AMZNResponse<AMZNVoidResponse>> createUser(
            @Field("id") String id,
            @Field("amazonDirectedId") String amazonDirectedId);

    /**
     * Custom call to get an existing user
     */
    @GET(ENDPOINT)
    Call<AMZNResponse<AMZNUserResponse>> getUser(
            @Query("amazonDirectedId") String amznDirectedId);
}
