/*
 * Gson wrapper for the profiles array that getProfilesForUser returns.
 */
package com.amazon.edu.dialog.network.v2.profile;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AMZNProfileListResponse {
    @SerializedName("profiles")
    public List<AMZNProfile> profiles;
}
