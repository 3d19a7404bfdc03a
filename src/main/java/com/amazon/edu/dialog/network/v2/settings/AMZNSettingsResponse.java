/*
 * Gson model of the app settings payload. The settings object holds an id, a subscription flag, a
 * list of avatar strings, a name and description for each avatar key, and the interest catalogue
 * with an id, name and image for each entry.
 */
package com.amazon.edu.dialog.network.v2.settings;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class AMZNSettingsResponse {
    @SerializedName("settings")
    public AMZNSettings settings;

    public class AMZNSettings {
        @SerializedName("id")
        public String id;

        @SerializedName("subscriptionEnabled")
        public boolean subscriptionEnabled;

        /**
         * The keys are the JSON object's property names, and nothing here links them to the
         * avatars list.
         */
        @SerializedName("avatarData")
        public Map<String, AMZNAvatarData> avatarData;

        @SerializedName("avatars")
        public List<String> avatars;

        @SerializedName("interests")
        public List<AMZNInterest> interests;
    }

    public static class AMZNInterest {
        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;

        @SerializedName("image")
        public String image;
    }

    public static class AMZNAvatarData {
        @SerializedName("name")
        public String name;

        @SerializedName("description")
        public String description;
    }
}
