/*
 * Saves a server settings response into the key-value storage provided by the base class and
 * rebuilds it on request. Single values go under fixed keys. Interest and avatar-data collections
 * are flattened into a string set of ids under one key, plus one entry per field under a prefix
 * followed by that id. Getters walk the stored id set and look up each prefixed key, so the set
 * and its entries must be written together, as setServerSettings does. A fixed table, separate
 * from stored data, maps avatar image urls to color strings.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistentServerSettingsModel extends BasePersistentData {
    /* All strings used to reference data when getting/setting */
    private static final String ID = "ID";
    /**
     * Unlike interests, avatars are stored whole as one string set with no per-entry keys.
     */
    private static final String AVATARS = "AVATARS";
    private static final String INTEREST_IDS = "INTEREST_IDS";
    /**
     * Prefixes are joined directly to an id, so id "7" gives the key "INTEREST_NAME_7"; the
     * trailing underscore keeps the prefix and the id apart.
     */
    private static final String INTEREST_NAME = "INTEREST_NAME_";
    private static final String INTEREST_IMAGE = "INTEREST_IMAGE_";
    private static final String SUBSCRIPTION_ENABLED = "SUBSCRIPTION_ENABLED";
    /**
     * Holds the set of avatar-data map keys that getAvatarData walks; the name and description of
     * each key live under the two prefixes below.
     */
    private static final String AVATAR_DATA_KEY = "AVATAR_DATA_KEY";
    private static final String AVATAR_DATA_NAME = "AVATAR_DATA_NAME_";
    private static final String AVATAR_DATA_DESCRIPTION = "AVATAR_DATA_DESCRIPTION_";

    /**
     * Every read and write in this class goes through the base class under the SERVER_SETTINGS
     * type passed here.
     */
    public PersistentServerSettingsModel(Context context) {
        super(context, BasePersistentData.PersistentDataType.SERVER_SETTINGS);
    }

    /**
     * The four collection and field writers each run on their own, and none checks for null. A
     * null avatars list, interests list or avatarData map throws NullPointerException, so any
     * writes made before that point stay saved. Entries stored under ids missing from the new
     * response are not removed, but the getters skip them because they only read ids in the
     * current set.
     */
    public void setServerSettings(AMZNSettingsResponse.AMZNSettings serverSettings) {
        this.setId(serverSettings.id);
        this.setAvatars(serverSettings.avatars);
        this.setInterests(serverSettings.interests);
        this.setSubscriptionEnabled(serverSettings.subscriptionEnabled);
        this.setAvatarData(serverSettings.avatarData);
    }

    private void setId(String id) {
        this.writeString(PersistentServerSettingsModel.ID, id);
    }

    public String getId() {
        return this.getString(PersistentServerSettingsModel.ID);
    }

    private void setAvatars(Collection<String> avatars) {
        // Copying into a HashSet removes duplicates and drops server order, so ["a","b","a"] is
        // saved as {a,b}.
        Set<String> saveAvatars = new HashSet<String>(avatars);
        this.writeStringSet(PersistentServerSettingsModel.AVATARS, saveAvatars);
    }

    /** @return List of avatar urls */
    public List<String> getAvatars() {
        // The result follows set iteration order, not the order the server sent, and is a new
        // list, so changing it does not touch the stored set.
        return new ArrayList<>(this.getStringSet(PersistentServerSettingsModel.AVATARS));
    }

    private void setInterests(Collection<AMZNSettingsResponse.AMZNInterest> interests) {
        Set<String> ids = new HashSet<String>();
        // If two interests share an id, the set keeps one id and the later interest's name and
        // image overwrite the earlier ones.
        for (AMZNSettingsResponse.AMZNInterest interest : interests) {
            String id = interest.id;
            ids.add(id);
            this.writeString(PersistentServerSettingsModel.INTEREST_NAME + id, interest.name);
            this.writeString(PersistentServerSettingsModel.INTEREST_IMAGE + id, interest.image);
        }

        // The id set is written after the per-id entries, and getInterests uses only the ids in
        // this set to find entries.
        this.writeStringSet(PersistentServerSettingsModel.INTEREST_IDS, ids);
    }

    /** @return List of interests available */
    public List<AMZNSettingsResponse.AMZNInterest> getInterests() {
        List<AMZNSettingsResponse.AMZNInterest> interests = new ArrayList<>();
        // Each id in the stored set becomes a new interest built from its two prefixed keys; an id
        // with no saved name or image gets whatever getString returns for a missing key.
        for (String id : this.getStringSet(PersistentServerSettingsModel.INTEREST_IDS)) {
            AMZNSettingsResponse.AMZNInterest interest = new AMZNSettingsResponse.AMZNInterest();
            interest.id = id;
            interest.name = this.getString(PersistentServerSettingsModel.INTEREST_NAME + id);
            interest.image = this.getString(PersistentServerSettingsModel.INTEREST_IMAGE + id);
            interests.add(interest);
        }

        return interests;
    }

    /**
     * Stored under one fixed key and overwritten on each setServerSettings call.
     */
    private void setSubscriptionEnabled(boolean enabled) {
        this.writeBoolean(PersistentServerSettingsModel.SUBSCRIPTION_ENABLED, enabled);
    }

    /** @return Whether or not subscriptions are enabled */
    public boolean getSubscriptionEnabled() {
        return this.getBoolean(PersistentServerSettingsModel.SUBSCRIPTION_ENABLED);
    }

    private void setAvatarData(Map<String, AMZNSettingsResponse.AMZNAvatarData> avatarData) {
        Set<String> keys = new HashSet<>();
        // Map keys are already unique, so each key writes exactly one name and one description. A
        // null value in the map throws NullPointerException at data.name.
        for (String key : avatarData.keySet()) {
            keys.add(key);
            AMZNSettingsResponse.AMZNAvatarData data = avatarData.get(key);
            this.writeString(PersistentServerSettingsModel.AVATAR_DATA_NAME + key, data.name);
            this.writeString(PersistentServerSettingsModel.AVATAR_DATA_DESCRIPTION + key, data.description);
        }

        // As with interests, this key set decides which prefixed entries getAvatarData reads back.
        this.writeStringSet(PersistentServerSettingsModel.AVATAR_DATA_KEY, keys);
    }

    /** @return Map from each avatar key to the stored name and description of that avatar */
    public Map<String, AMZNSettingsResponse.AMZNAvatarData> getAvatarData() {
        Map<String, AMZNSettingsResponse.AMZNAvatarData> avatarData = new HashMap<>();
        // Rebuilds the map one key at a time from the stored key set, reading the name and
        // description saved under the two prefixes for that key.
        for (String key : this.getStringSet(PersistentServerSettingsModel.AVATAR_DATA_KEY)) {
            AMZNSettingsResponse.AMZNAvatarData data = new AMZNSettingsResponse.AMZNAvatarData();
            data.name = this.getString(PersistentServerSettingsModel.AVATAR_DATA_NAME + key);
            data.description = this.getString(PersistentServerSettingsModel.AVATAR_DATA_DESCRIPTION + key);
            avatarData.put(key, data);
        }

        return avatarData;
    }

    /** Given the url of an avatar image, return its corresponding color, or black if unknown */
    public String getAvatarColor(String fileName) {
        // The whole string is matched against the table, so a url that differs in case or encoding
        // finds no entry and gets the default. A null fileName also returns the default, because
        // the table has no null key.
        return AVATAR_COLORS.containsKey(fileName) ? AVATAR_COLORS.get(fileName) : "#000000";
    }

    /**
     * Built once when the class loads and shared by all instances. It does not depend on stored
     * settings, so server changes to the avatar list are not reflected here. Declaring it after
     * getAvatarColor is fine because the field is read only when that method runs.
     */
    private static final Map<String, String> AVATAR_COLORS = initAvatarColors();
    private static Map<String, String> initAvatarColors() {
        Map<String, String> avatarColors = new HashMap<>();
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar03.png", "#7ad4d4");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar04.png", "#f0c5af");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar05.png", "#90904a");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar07.png", "#b38f6b");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar08.png", "#cb9934");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar09.png", "#c57777");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar10.png", "#8c8c3d");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar11.png", "#795708");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar12.png", "#279695");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar13.png", "#0099cc");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar14.png", "#659933");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar17.png", "#b58d62");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar18.png", "#c53231");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar19.png", "#5fbf66");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar20.png", "#3d6c9c");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar23.png", "#a1794e");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar24.png", "#671fa9");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/avatar25.png", "#4e7d66");
        // From here the keys contain percent-encoded spaces, and a caller must pass that exact
        // encoded form to get a match.
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Winged%20pig.png", "#c76332");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Active%20elphant.png", "#7a8ea2");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Baby%20panda.png", "#ce7200");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Chipper%20cupcake.png", "#bb98bb");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Colorful%20butterfly.png", "#cc9900");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Diving%20dolphin.png", "#52a5a4");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Dracula.png", "#cbc377");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Fiery%20phoenix.png", "#c96432");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Floating%20robot.png", "#33cccc");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Friendly%20sloth.png", "#4e360f");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Goofy%20koala.png", "#646462");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Hungry%20frog.png", "#588457");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Kindly%20seal.png", "#956301");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Laidback%20giraffe.png", "#996533");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Masked%20wrestler.png", "#a77c53");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Monster.png", "#43a585");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Ninja.png", "#333333");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Ogre.png", "#b76e26");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Pretty%20pixie.png", "#6699cb");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Proud%20turtle.png", "#699d34");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Rubbery%20monkey.png", "#cc9834");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Sassy%20carrot.png", "#65cc65");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Serious%20owl.png", "#996533");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Shy%20unicorn.png", "#b96e6e");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Silly%20tree.png", "#669865");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Smiley%20daisy.png", "#21adad");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Thirsty%20penguin.png", "#bb9725");
        avatarColors.put("https://drxu9bjz0ic9m.cloudfront.net/assets/avatars/Werewolf.png", "#ada660");
        // The map is returned as a plain HashMap. It is not wrapped, so only code inside this
        // class can change it, through the private field.
        return avatarColors;
    }
}
