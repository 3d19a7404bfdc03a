/*
 * Gson model of one profile that maps the JSON keys id, userId and avatarImage onto public string
 * fields.
 */
package com.amazon.edu.dialog.network.v2.profile;

import com.google.gson.annotations.SerializedName;

/**
 * Profile model
 */
public class AMZNProfile{
    @SerializedName("id")
    public String id;

    @SerializedName("userId")
    public String userId;

    @SerializedName("avatarImage")
    public String avatarImage;
}
