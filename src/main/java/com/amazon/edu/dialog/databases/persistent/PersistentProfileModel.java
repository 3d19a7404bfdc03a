/*
 * Stores the fields of one profile in the PROFILE file: id, user id, avatar url, gender, name and
 * age as strings, and interests as a string set. Each getter returns the cached value, or reads it
 * from disk on first use, so unset strings read back as the empty string and unset interests as an
 * empty set. Setters write through at once, and passing null stores the same empty defaults.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

import java.util.Set;

/**
 * Stores persistent profile data on disk
 */
public class PersistentProfileModel extends BasePersistentData {

    private static final String ID = "ID";
    private static final String USER_ID = "USER_ID";
    private static final String AVATAR_URL = "AVATAR_URL";
    private static final String INTERESTS = "INTERESTS";
    private static final String GENDER = "GENDER";
    private static final String PROFILE_NAME = "PROFILE_NAME";
    private static final String AGE = "AGE";

    public PersistentProfileModel(Context context) {
        super(context, PersistentDataType.PROFILE);
    }

    public String getId() {
        return getString(ID);
    }

    public void setId(String id) {
        writeString(ID, id);
    }

    public String getUserId() {
        return getString(USER_ID);
    }

    public void setUserId(String id) {
        writeString(USER_ID, id);
    }

    public String getAvatarUrl() {
        return getString(AVATAR_URL);
    }

    public void setAvatarUrl(String avatarUrl) {
        writeString(AVATAR_URL, avatarUrl);
    }

    /**
     * Returns the cached set itself, so a caller's changes are seen by later reads from this
     * object but reach disk only through setInterests.
     */
    public Set<String> getInterests() {
        return getStringSet(INTERESTS);
    }

    public void setInterests(Set<String> interests) {
        writeStringSet(INTERESTS, interests);
    }

    public String getGender() {
        return getString(GENDER);
    }

    public void setGender(String gender) {
        writeString(GENDER, gender);
    }

    public String getProfileName() {
        return getString(PROFILE_NAME);
    }

    public void setProfileName(String profileName) {
        writeString(PROFILE_NAME, profileName);
    }

    public String getProfileAge() {
        return getString(AGE);
    }

    public void setProfileAge(String age) {
        writeString(AGE, age);
    }
}
