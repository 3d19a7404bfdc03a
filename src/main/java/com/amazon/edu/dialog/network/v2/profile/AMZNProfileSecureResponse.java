/*
 * Gson model of a profile's secure data that can also write itself out as JSON by hand. Builder
 * fills one instance and refuses to build until name, gender and interests have been set. toJSON
 * then renders that instance in the JSON form that updateSecureProfileInformation takes as
 * profileData.
 */
package com.amazon.edu.dialog.network.v2.profile;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AMZNProfileSecureResponse{
    @SerializedName("profileId")
    public String profileId;

    @SerializedName("name")
    public String name;

    @SerializedName("gender")
    public String gender;

    @SerializedName("interests")
    public List<String> interests;

    @SerializedName("age")
    public String age;

    @SerializedName("birthDate")
    public String birthDate;

    public static class Builder {
        /**
         * build hands out this same instance, so setter calls made after build change the object
         * already returned.
         */
        private final AMZNProfileSecureResponse data = new AMZNProfileSecureResponse();

        /**
         * The flags record that a setter ran, not that its value is non-null, so setName(null)
         * still counts.
         */
        private boolean isNameSet = false;
        private boolean isGenderSet = false;
        private boolean areInterestsSet = false;

        public AMZNProfileSecureResponse build() {
            if (!isNameSet || !isGenderSet || !areInterestsSet) {
                throw new IllegalStateException("Not all fields set");
            }

            return data;
        }

        public Builder setProfileId(String profileId) {
            data.profileId = profileId;
            return this;
        }

        public Builder setName(String name) {
            isNameSet = true;
            data.name = name;
            return this;
        }

        public Builder setGender(String gender) {
            isGenderSet = true;
            data.gender = gender;
            return this;
        }

        public Builder setInterests(List<String> interests) {
            areInterestsSet = true;
            // Copies the list so that later changes to the caller's list don't leak in; a null
            // list throws NullPointerException.
            data.interests = new ArrayList<>(interests);
            return this;
        }

        public Builder setBirthdate(String birthdate) {
            data.birthDate = birthdate;
            return this;
        }

        public Builder setAge(String age) {
            data.age = age;
            return this;
        }
    }

    public String toJSON() {
        StringBuilder output = new StringBuilder("{");

        output.append("\"profileId\":").append(quote(profileId));
        output.append(",");
        output.append("\"name\":").append(quote(name));
        output.append(",");
        output.append("\"gender\":").append(quote(gender));

        // Age is left out when it is null or "", and birthDate is never written.
        if (!TextUtils.isEmpty(age)) {
            output.append(",");
            output.append("\"age\":").append(quote(age));
        }

        // Needs non-null interests, which Builder guarantees; an empty list leaves the key out.
        if (interests.size() > 0) {
            output.append(",");
            output.append("\"interests\":[");

            // Each item gets a trailing comma, so ["a","b"] first yields ["a","b", and the
            // deleteCharAt below trims that to ["a","b"].
            for (String interest : interests) {
                output.append(quote(interest));
                output.append(",");
            }

            // remove comma
            output.deleteCharAt(output.length() - 1);

            output.append("]");
        }

        output.append("}");

        return output.toString();
    }

    // Quotes a value as a JSON string, escaping backslashes and quotes so it cannot break out; null stays a JSON null
    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // aren't doubled again: a"b\ becomes "a\"b\\".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
