/*
 * Holds the per-profile state (profiles, glossary, favorites, ratings, settings, recent searches,
 * events and in-app messages) and switches it to a chosen profile. setCurrentProfile marks the
 * profile in the profiles cache, then waits for favorites before pointing the other models at the
 * profile and loading events, then in-app messages, and only then reports onProfileSet. Failures
 * of events or messages do not stop that chain, while a favorites failure ends it with an error.
 * Most other methods forward to the profiles cache or return the held models.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;
import android.util.Log;

import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.databases.cache.GlossaryDefinitionCache;
import com.amazon.edu.dialog.databases.cache.ProfilesCache;
import com.amazon.edu.dialog.databases.cache.RecentSearchesCache;
import com.amazon.edu.dialog.databases.cache.StoryCache;
import com.amazon.edu.dialog.databases.persistent.PersistentGlossaryModel;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileModel;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryFavoritesModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryRatingsModel;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.v2.events.AMZNEvent;
import com.amazon.edu.dialog.network.v2.inappmessages.AMZNInAppMessage;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfile;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileSecureResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CurrentProfileManager extends BaseManager {

    private static final String TAG = "CurrentProfileManager";
    private final ProfilesCache mProfilesCache;
    private final PersistentGlossaryModel mGlossaryInstance;
    private final PersistentProfileSettingsModel mProfileSettingsModel;
    private final RecentSearchesCache mRecentSearchesCache;
    private final PersistentStoryFavoritesModel mStoryFavoritesModel;
    private final PersistentStoryRatingsModel mStoryRatingsModel;
    private final EventsManager mEventsManager;
    private final InAppMessagesManager mInAppMessagesManager;
    /**
     * Kept in memory only; null until saveParentProfileId runs.
     */
    private String mSavedProfileId;
    /**
     * Replaced by each successful events load; it stays empty, or keeps the previous profile's
     * events, when a load fails or the profile is Demo.
     */
    private List<AMZNEvent> currentEvents;
    /**
     * Replaced whenever in-app messages load, which may store null; on error it keeps its prior
     * content.
     */
    private List<AMZNInAppMessage> mInAppMessages;

    public CurrentProfileManager(
            Context applicationContext,
            StoryCache storyCache,
            AMZNApiInterface apiInterface) {
        super(applicationContext);

        // Every model is built from the same API interface, and favorites also receive the story
        // cache.
        mProfilesCache = new ProfilesCache(applicationContext, apiInterface.getProfileInterface());
        mGlossaryInstance = new PersistentGlossaryModel(
                applicationContext,
                apiInterface.getGlossaryInterface(),
                apiInterface.getDefinitionInterface());
        mStoryFavoritesModel = new PersistentStoryFavoritesModel(
                applicationContext,
                apiInterface.getFavoriteStoryInterface(),
                storyCache);
        mStoryRatingsModel = new PersistentStoryRatingsModel(
                applicationContext,
                apiInterface.getRatingInterface());
        mProfileSettingsModel = new PersistentProfileSettingsModel(applicationContext);
        mRecentSearchesCache = new RecentSearchesCache(applicationContext);
        mEventsManager = new EventsManager(applicationContext,apiInterface);
        mInAppMessagesManager = new InAppMessagesManager(applicationContext,apiInterface);
        // Starting with empty lists lets getCurrentEvents and getInAppMessages return a list
        // before any profile is set.
        currentEvents = new ArrayList<>();
        mInAppMessages = new ArrayList<>();
    }


    public void loadProfiles(String userId, ProfilesCache.ProfilesLoadedCallback callback) {
        mProfilesCache.loadProfiles(userId, callback);
    }

    public void setCurrentProfile(String profileId, ProfileSetCallback callback) {
        // The profiles cache is updated first, so if the favorites load later fails, the current
        // profile has already changed while the other models still point at the previous one.
        // profileId must not be null, since equals is called on it.
        mProfilesCache.setProfile(profileId);

        // The demo profile skips loading favorites, glossary, ratings and events
        if (profileId.equals("Demo")) {
            // For Demo, onProfileSet fires right away and the other models keep whatever profile
            // they had before.
            callback.onProfileSet();
            return;
        }

        // Favorites must finish loading before the rest is switched; only their success continues
        // the chain.
        mStoryFavoritesModel.setProfileId(profileId, new PersistentStoryFavoritesModel.FavoritesSetCallback() {

            @Override
            public void onFavoritesSet() {
                mGlossaryInstance.initializeGlossary(profileId);

                mStoryRatingsModel.setProfileId(profileId);
                mProfileSettingsModel.setCurrentProfileId(profileId);
                mRecentSearchesCache.setCurrentProfileId(profileId);
                // Every outcome of the events load moves on to in-app messages, so a profile is
                // set even without events; only success replaces currentEvents.
                mEventsManager.getEvents(profileId, new EventsManager.EventsLoadedCallback() {
                    @Override
                    public void onEventsLoaded(List<AMZNEvent> events) {
                        currentEvents = events;
                        loadInAppMessages(profileId,callback);
                    }

                    @Override
                    public void onError() {
                        loadInAppMessages(profileId,callback);
                    }

                    @Override
                    public void onNetworkError() {
                        loadInAppMessages(profileId,callback);
                    }
                });
            }

            @Override
            public void onError() {
                Log.e(TAG, "Error setting favorites");
                callback.onError();
            }

            @Override
            public void onNetworkError() {
                Log.e(TAG, "Network error settings favorites");
                callback.onNetworkError();
            }
        });
    }

    /**
     * Clears the glossary, favorites, ratings and the current profile selection, but leaves the
     * profile list, settings, recent searches, events and messages in place.
     */
    public void clearProfileData() {
        mGlossaryInstance.clear();
        mStoryFavoritesModel.clear();
        mStoryRatingsModel.clear();
        mProfilesCache.clearCurrentProfile();
    }

    /**
     * Clears the whole profiles cache, unlike clearProfileData, which drops only the current
     * selection there.
     */
    public void clearProfileCache() {
        mProfilesCache.clear();
    }

    public boolean doesNameExist(String name) {
        // Compares names exactly and case-sensitively against each known profile, returning false
        // for an empty profile set.
        for (String id : getAvailableProfileIds()) {
            AMZNProfileSecureResponse curProfile = getSecureProfile(id);
            if (curProfile.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getAvailableProfileIds() {
        return mProfilesCache.getProfileIds();
    }

    public AMZNProfile getProfile(String profileId) {
        return mProfilesCache.getProfile(profileId);
    }

    public AMZNProfileSecureResponse getSecureProfile(String profileId) {
        return mProfilesCache.getProfileSecure(profileId);
    }

    public String getAvatarUrl() {
        // Reads the current profile's avatar, whereas the overload below looks up any profile by
        // id and uses its avatarImage field.
        PersistentProfileModel currentProfile = mProfilesCache.getCurrentProfile();
        return currentProfile.getAvatarUrl();
    }

    public String getAvatarUrl(String profileId) {
        AMZNProfile profile = mProfilesCache.getProfile(profileId);
        return profile.avatarImage;
    }

    public String getProfileName(String profileId) {
        AMZNProfileSecureResponse profile = mProfilesCache.getProfileSecure(profileId);
        return profile.name;
    }

    public void saveProfile(ProfilesCache.ProfileSavedCallback callback) {
        mProfilesCache.save(callback);
    }

    public void createProfile(ProfilesCache.ProfileSavedCallback callback) {
        mProfilesCache.create(callback);
    }

    public void deleteProfile(ProfilesCache.ProfileDeletedCallback callback) {
        mProfilesCache.delete(callback);
    }

    public PersistentProfileModel getCurrentProfile() {
        return mProfilesCache.getCurrentProfile();
    }

    public PersistentGlossaryModel getCurrentGlossary() {
        return mGlossaryInstance;
    }

    public void getDefinition(String word, GlossaryDefinitionCache.DefinitionLoadedCallback callback) {
        mGlossaryInstance.getDefinition(word, callback);
    }

    public void getWordAudio(String word, GlossaryDefinitionCache.WordLoadedCallback callback) {
        mGlossaryInstance.getWordAudio(word, callback);
    }

    public PersistentStoryFavoritesModel getCurrentFavorites() {
        return mStoryFavoritesModel;
    }

    public PersistentStoryRatingsModel getCurrentRatings() {
        return mStoryRatingsModel;
    }

    public PersistentProfileSettingsModel getCurrentProfileSettings() {
        return mProfileSettingsModel;
    }

    public List<AMZNEvent> getCurrentEvents() {
        return currentEvents;
    }

    public RecentSearchesCache getRecentSearchesCache() {
        return mRecentSearchesCache;
    }

    public void saveParentProfileId() {
        Log.d("devTag", "Saving profile id " + getCurrentProfile().getId());
        // Records the id of the profile that is current at call time; later switches do not change
        // it.
        mSavedProfileId = getCurrentProfile().getId();
    }

    public String getSavedParentProfileId() {
        Log.d("devTag", "Loading saved parent profile id");
        return mSavedProfileId;
    }

    public List<AMZNInAppMessage> getInAppMessages() {
        return mInAppMessages;
    }

    private void loadInAppMessages(String profileId,ProfileSetCallback callback) {
        mInAppMessagesManager.getInAppMessages(profileId, new InAppMessagesManager.InAppMessagesLoadedCallback() {
            @Override
            public void onInAppMessagesLoaded(List<AMZNInAppMessage> inAppMessages) {
                mInAppMessages = inAppMessages;
                // Analytics are logged only for a non-empty list, but the list, even null, is
                // stored either way.
                if (inAppMessages != null && inAppMessages.size() > 0) {
                    DialogApplication.logAnalytics(AnalyticsTag.IN_APP_MESSAGE_RECEIVED);
                }
                callback.onProfileSet();
            }

            @Override
            public void onError() {
                // Message load failures are only logged; the profile is still reported as set.
                Log.e(TAG, "Error loading in app messages");
                callback.onProfileSet();
            }

            @Override
            public void onNetworkError() {
                Log.e(TAG, "Network error loading in app messages");
                callback.onProfileSet();
            }
        });
    }

    public interface ProfileSetCallback extends CacheCallback {
        void onProfileSet();
    }
}
