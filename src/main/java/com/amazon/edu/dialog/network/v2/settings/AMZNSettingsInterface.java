/*
 * Retrofit call that fetches app settings from /v2/settings by id; SETTINGS_ID supplies a platform
 * value that callers can pass as that id.
 */
package com.amazon.edu.dialog.network.v2.settings;

import com.amazon.edu.dialog.network.responses.AMZNResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AMZNSettingsInterface {

    String ENDPOINT = "/v2/settings";

    String SETTINGS_ID = "Android";

    @GET(ENDPOINT)
    Call<AMZNResponse<AMZNSettingsResponse>> getAppSettings(
            @Query("id") String settingsId);
}
