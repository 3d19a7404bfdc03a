package com.amazon.edu.dialog.network.v2.profile;

import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AMZNProfileInterface {

    /**
     * Shared prefix for profile routes. getProfilesForUser uses "/v2/profiles", which is outside
     * this prefix. getSecureProfileInformationBatch sends profileIds as a single query value, not
     * as repeated parameters. updateSecureProfileInformation form-encodes the whole JSON text as
     * the one profileData field.
     */
    String ENDPOINT = "/v2/profile";

    /****************************************************************************************
     * Profile Management methods
     ****************************************************************************************/

    /**
     * Create new profile for user
     * @param profileId
     * @param userId
     * @param avatarImage
     * @return
     */
    @FormUrlEncoded
    @POST(ENDPOINT + "/new")
    Call<AMZNResponse<AMZNVoidResponse>> createNewProfile(
            @Field("profileId") String profileId,
            @Field("userId") String userId,
            @Field("avatarImage") String avatarImage);

    /**
     * Update existing profile
     * @param profileId
     * @param avatarImage
     * @return
     */
    @FormUrlEncoded
    @POST(ENDPOINT + "/update")
    Call<AMZNResponse<AMZNVoidResponse>> updateProfile(
            @Field("profileId") String profileId,
            @Field("avatarImage") String avatarImage);

    /**
     * Delete profile
     * @param profileId
     * @return
     */
    @DELETE(ENDPOINT)
    Call<AMZNResponse<AMZNVoidResponse>> deleteProfile(
            @Query("profileId") String profileId);

    /**
     * Get profile by id
     * @param profileId
     * @return
     */
    @GET(ENDPOINT)
    Call<AMZNResponse<AMZNProfile>> getProfile(
            @Query("profileId") String profileId);

    /**
     * Get all user profiles
     * @param userId
     * @return
     */
    @GET("/v2/profiles")
    Call<AMZNResponse<AMZNProfileListResponse>> getProfilesForUser(
            @Query("userId") String userId);

    /****************************************************************************************
     * Profile Settings methods (secure profiles)
     ****************************************************************************************/

    /**
     * Get secure information of user profile
     * @param profileId
     * @return
     */
    @GET(ENDPOINT + "/secure")
    Call<AMZNResponse<AMZNProfileSecureResponse>> getSecureProfileInformation(
            @Query("profileId") String profileId);

    /**
     * Get secure information for several profiles
     * @param profileIds
     * @return
     */
    @GET(ENDPOINT + "/secure/batch")
    Call<AMZNResponse<AMZNProfileSecureListResponse>> getSecureProfileInformationBatch(
            @Query("profileIds") String profileIds);

    /**
     * Update secure profile settings
     * @param profileId
     * @param profileData AMZNProfileSecureResponse in JSON format
     * @return
     */
    @FormUrlEncoded
    @POST(ENDPOINT + "/secure")
    Call<AMZNResponse<AMZNVoidResponse>> updateSecureProfileInformation(
            @Field("profileId") String profileId,
            @Field("profileData") String profileData);
}
