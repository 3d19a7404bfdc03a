/*
 * Gson model for a user lookup reply. The nested user object carries id and amazonDirectedId, next
 * to a creation time kept as a string and a test-account flag.
 */
package com.amazon.edu.dialog.network.v2.user;

import com.google.gson.annotations.SerializedName;

/**
 * User
 */

public class AMZNUserResponse {
    @SerializedName("user")
    public AMZNUser user;

    @SerializedName("createdAt")
    public String createdAt;

    /**
     * Stays false when the reply omits the field.
     */
    @SerializedName("testAccount")
    public boolean testAccount;

    public static class AMZNUser {

        @SerializedName("id")
        public String id;

        @SerializedName("amazonDirectedId")
        public String amazonDirectedId;
    }
}
