/*
 * Gson wrapper for the secureDataList array that getSecureProfileInformationBatch returns.
 */
package com.amazon.edu.dialog.network.v2.profile;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AMZNProfileSecureListResponse {
    @SerializedName("secureDataList")
    public List<AMZNProfileSecureResponse> secureDataList;
}
