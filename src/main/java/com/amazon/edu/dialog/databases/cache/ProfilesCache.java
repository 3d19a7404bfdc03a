package com.amazon.edu.dialog.databases.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileModel;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfile;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileInterface;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileListResponse;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileSecureListResponse;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileSecureResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The Cache for the user's profiles
 */
public class ProfilesCache
{
    /**
     * Constants
     */
    private static final String TAG = "ProfilesCache";

    /**
     * Variables
     */
    private final AMZNProfileInterface mInterface;
    /**
     * Loaded from persistent storage at construction, so the selected profile survives restarts
     * while the profile map below does not.
     */
    private final PersistentProfileModel mCurrentProfile;
    /**
     * Profile id to combined public and secure record; filled by loadProfiles and
     * saveCurrentProfileInCache, and emptied only by a successful batch load or clear().
     */
    private final Map<String, CompleteProfile> mProfiles = new HashMap<>();

    /**
     * Construct a new Profile Cache
     *
     * @param context to be used
     * @param iface to be used
     */
    public ProfilesCache(@NonNull final Context context,
                         @NonNull final AMZNProfileInterface iface)
    {
        mCurrentProfile = new PersistentProfileModel(context);
        mInterface = iface;
    }

    /**
     * Check if the current profile is set
     *
     * @return true if the current profile is set
     */
    public boolean isCurrentProfileSet()
    {
        return mCurrentProfile.isInitialized();
    }

    /**
     * Clear the current profile information
     */
    public void clearCurrentProfile()
    {
        mCurrentProfile.clear();
    }

    /**
     * Return the persistent profile model
     *
     * @return persistent profile model
     */
    public PersistentProfileModel getCurrentProfile()
    {
        return mCurrentProfile;
    }

    /**
     * Return all of the profile IDs
     *
     * @return all of the profile IDs
     */
    public Set<String> getProfileIds()
    {
        // This is the map's live key view, so it changes with later loads and clears, and removing
        // a key from it removes that cached profile.
        return mProfiles.keySet();
    }

    /**
     * Return the public information for the given profile ID
     *
     * @param profileId to get
     * @return public information
     */
    public AMZNProfile getProfile(@NonNull final String profileId)
    {
        // The id must be one of getProfileIds(); an id that is not cached makes get() return null
        // and this dereference throw.
        return mProfiles.get(profileId).mProfile;
    }

    /**
     * Return the private information for the given profile ID
     *
     * @param profileId to get
     * @return private information
     */
    public AMZNProfileSecureResponse getProfileSecure(@NonNull final String profileId)
    {
        // Same precondition as getProfile: the id must already be cached.
        return mProfiles.get(profileId).mSecureProfile;
    }

    /**
     * Load all the profiles for the current user
     *
     * @param userId for the current user
     * @param callback for when the loading is complete
     */
    public void loadProfiles(@NonNull final String userId,
                             @NonNull final ProfilesLoadedCallback callback)
    {
        // Both requests are asynchronous, and the callback receives exactly one of profilesLoaded,
        // onError or onNetworkError.
        mInterface.getProfilesForUser(userId).enqueue(new Callback<AMZNResponse<AMZNProfileListResponse>>()
        {
            // A null body or null data is reported through onError; transport failures go to
            // onNetworkError instead.
            @Override
            public void onResponse(final Call<AMZNResponse<AMZNProfileListResponse>> call,
                                   final Response<AMZNResponse<AMZNProfileListResponse>> response)
            {
                if(response.body() == null)
                {
                    Log.e(TAG, "Null Profile body");
                    callback.onError();
                }
                else if(response.body().data == null)
                {
                    Log.e(TAG, "Null profile data");
                    callback.onError();
                }
                else
                {
                    final List<AMZNProfile> profiles = response.body().data.profiles;

                    // An empty list reports success without touching the map, so profiles from an
                    // earlier load stay cached.
                    if(profiles.size() == 0)
                        callback.profilesLoaded();
                    else
                    {
                        // Load the secure information for these profiles
                        final StringBuilder secureBatchParam = new StringBuilder();

                        // Builds a comma-separated id list, for example ids a, b and c give
                        // "a,b,c" once the trailing comma is deleted; the list is non-empty here,
                        // so there is always a comma to delete.
                        for(final AMZNProfile profile : profiles)
                        {
                            secureBatchParam.append(profile.id);
                            secureBatchParam.append(",");
                        }

                        // Delete the last comma
                        secureBatchParam.deleteCharAt(secureBatchParam.length() - 1);


                        mInterface.getSecureProfileInformationBatch(secureBatchParam.toString()).enqueue(new Callback<AMZNResponse<AMZNProfileSecureListResponse>>()
                        {
                            @Override
                            public void onResponse(final Call<AMZNResponse<AMZNProfileSecureListResponse>> secureListCall,
                                                   final Response<AMZNResponse<AMZNProfileSecureListResponse>> secureListResponse)
                            {
                                if(secureListResponse.body() == null)
                                {
                                    Log.e(TAG, "Null secure profile response body: " + secureListResponse.code());
                                    callback.onError();
                                } else if(secureListResponse.body().data == null)
                                {
                                    Log.e(TAG, "Null secure profile response data");
                                    callback.onError();
                                }
                                else
                                {
                                    final List<AMZNProfileSecureResponse> secureProfiles = secureListResponse.body().data.secureDataList;
                                    // The map is emptied only once a usable secure response has
                                    // arrived, so a failed batch leaves the previous cache intact.
                                    mProfiles.clear();

                                    // Records are paired by position, so the secure list must come
                                    // back in the order the ids were sent; public profiles beyond
                                    // the secure list's length are not cached.
                                    for(int i = 0; i < secureProfiles.size(); ++i)
                                    {
                                        final AMZNProfileSecureResponse secureProfile = secureProfiles.get(i);
                                        final AMZNProfile profile = profiles.get(i);

                                        // Verify they are related
                                        if(!profile.id.equals(secureProfile.profileId))
                                        {
                                            // Pairs stored before the mismatch remain in the
                                            // freshly cleared map, so the cache holds only part of
                                            // this batch.
                                            Log.e(TAG, "Disjoint profile id");
                                            callback.onError();
                                            return;
                                        }

                                        // Store the combined profile
                                        final CompleteProfile completeProfile = new CompleteProfile(profile, secureProfile);
                                        // The public id is used as the key; the check above
                                        // guarantees it matches the secure record's profileId.
                                        mProfiles.put(profile.id, completeProfile);
                                    }

                                    // The callback is complete
                                    callback.profilesLoaded();
                                }
                            }

                            @Override
                            public void onFailure(final Call<AMZNResponse<AMZNProfileSecureListResponse>> secureListCall,
                                                  final Throwable t)
                            {
                                Log.e(TAG, "Secure profile information failed: " + t);
                                callback.onNetworkError();
                            }
                        });
                    }
                }
            }

            // Only the first request failed, so the map is unchanged.
            @Override
            public void onFailure(final Call<AMZNResponse<AMZNProfileListResponse>> call,
                                  final Throwable t)
            {
                Log.e(TAG, "Profile information failed: " + t);
                callback.onNetworkError();
            }
        });
    }

    /**
     * Helper Method: Load the given profile
     *
     * @param profileId to be loaded
     * @return the loaded profile
     */
    private CompleteProfile loadProfile(@NonNull final String profileId)
    {
        // TODO: Implement the ability to load 1 individual profile if it does not exist in the cache

        if(mProfiles.containsKey(profileId))
            return mProfiles.get(profileId);
        else
            throw new IllegalStateException("TODO: Implement");
    }

    /**
     * Set the current profile id
     *
     * @param profileId for the current profile
     */
    public void setProfile(@NonNull final String profileId)
    {
        // Clear the current profile model
        mCurrentProfile.clear();

        // Check for the special demo profile ID
        if(profileId.equals("Demo"))
        {
            // Assign the ID, the rest is null
            mCurrentProfile.setId(profileId);
        }
        else
        {
            // Load the profile from the cache
            final CompleteProfile profile = loadProfile(profileId);

            // Assign public information
            mCurrentProfile.setId(profile.mProfile.id);
            mCurrentProfile.setUserId(profile.mProfile.userId);
            mCurrentProfile.setAvatarUrl(profile.mProfile.avatarImage);

            // Assign private information
            mCurrentProfile.setProfileName(profile.mSecureProfile.name);

            // Without interests, the value left by clear() stays; the new set keeps the model
            // independent of the cached list and drops duplicates.
            if(profile.mSecureProfile.interests != null)
                mCurrentProfile.setInterests(new HashSet<>(profile.mSecureProfile.interests));

            mCurrentProfile.setGender(profile.mSecureProfile.gender);
            mCurrentProfile.setProfileAge(profile.mSecureProfile.age);
        }
    }

    /**
     * Clear the cache
     */
    public void clear()
    {
        // Only the map is emptied; the persisted current profile is kept.
        mProfiles.clear();
    }

    /**
     * Delete the current profile
     *
     * @param callback for when the profile has been deleted
     */
    public void delete(@NonNull final ProfileDeletedCallback callback)
    {
        // Delete the current profile
        mInterface.deleteProfile(mCurrentProfile.getId()).enqueue(new Callback<AMZNResponse<AMZNVoidResponse>>()
        {
            @Override
            public void onResponse(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                   final Response<AMZNResponse<AMZNVoidResponse>> response)
            {
                // Any non-null body counts as success here.
                if(response.body() == null)
                {
                    Log.e(TAG, "Profile delete failed: " + response.code());
                    callback.onError();
                    return;
                }

                // Clear the cache entry
                deleteLocalProfile();
                // This must follow deleteLocalProfile, which finds the cache entry by the current
                // profile's id.
                mCurrentProfile.clear();
                callback.profileDeleted();
            }

            @Override
            public void onFailure(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                  final Throwable t)
            {
                Log.e(TAG, "Profile delete failed: " + t);
                callback.onNetworkError();
            }
        });
    }

    /**
     * Helper method: Delete a profile from the local storage only
     */
    private void deleteLocalProfile()
    {
        // Remove from the cache
        if(mProfiles.containsKey(mCurrentProfile.getId()))
            mProfiles.remove(mCurrentProfile.getId());
    }

    /**
     * Save the current profile
     *
     * @param callback for when the profile has been saved
     */
    public void save(@NonNull final ProfileSavedCallback callback)
    {
        // Save the current persistent state into the cache
        final String profileId = saveCurrentProfileInCache();

        // The cache is updated before this check, so even the demo profile's edits are stored
        // locally, but nothing is sent.
        if(profileId.equals("Demo"))
        {
            // Save fake profile - no-op
            callback.profileSaved();
        }
        else
        {
            // Save the public changes
            mInterface.updateProfile(profileId, mCurrentProfile.getAvatarUrl()).enqueue(new Callback<AMZNResponse<AMZNVoidResponse>>()
            {
                @Override
                public void onResponse(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                       final Response<AMZNResponse<AMZNVoidResponse>> response)
                {
                    // The secure update is sent only after the public update succeeds; on any
                    // failure the cache still holds the local edits.
                    if(response.body() == null || response.body().error != null)
                    {
                        Log.e(TAG, "Error saving profile information: " + response.code());
                        callback.onError();
                        return;
                    }

                    // Save the secure changes
                    mInterface.updateSecureProfileInformation(profileId, mProfiles.get(profileId).mSecureProfile.toJSON())
                          .enqueue(new Callback<AMZNResponse<AMZNVoidResponse>>()
                          {
                              @Override
                              public void onResponse(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                                     Response<AMZNResponse<AMZNVoidResponse>> response)
                              {
                                  if(response.body() == null || response.body().error != null)
                                  {
                                      Log.e(TAG, "Error saving secure profile information: " + response.code());
                                      callback.onError();
                                  }
                                  else
                                      callback.profileSaved();
                              }

                              @Override
                              public void onFailure(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                                    final Throwable t)
                              {
                                  Log.e(TAG, "Failure saving secure profile information: " + t);
                                  callback.onNetworkError();
                              }
                          });
                }

                @Override
                public void onFailure(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                      final Throwable t)
                {
                    Log.e(TAG, "Failure saving profile information: " + t);
                    callback.onNetworkError();
                }
            });
        }
    }

    /**
     * Save the current profile to the network
     *
     * @param callback for when the new profile has been created
     */
    public void create(@NonNull final ProfileSavedCallback callback)
    {
        // Save the current persistent state into the cache
        final String profileId = saveCurrentProfileInCache();

        // As in save, the cache entry already exists at this point, and the demo profile is never
        // sent.
        if(profileId.equals("Demo"))
        {
            // Do nothing and callback
            callback.profileSaved();
        }
        else
        {
            // Save the public changes
            mInterface.createNewProfile(profileId, mCurrentProfile.getUserId(), mCurrentProfile.getAvatarUrl()).enqueue(new Callback<AMZNResponse<AMZNVoidResponse>>()
            {
                @Override
                public void onResponse(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                       final Response<AMZNResponse<AMZNVoidResponse>> response)
                {
                    // This removes the entry stored under the current profile's id, which is
                    // profileId as long as the current profile has not changed since the request.
                    if(response.body() == null)
                    {
                        Log.e(TAG, "Null create profile body");

                        // Clean up the local entry
                        deleteLocalProfile();

                        // Report the error
                        callback.onError();
                    }
                    else
                    {
                        // This reads the entry saveCurrentProfileInCache stored under profileId.
                        final AMZNProfileSecureResponse secureResponse = mProfiles.get(profileId).mSecureProfile;

                        // Save the secure changes
                        mInterface.updateSecureProfileInformation(profileId, secureResponse.toJSON())
                              .enqueue(new Callback<AMZNResponse<AMZNVoidResponse>>()
                              {
                                  @Override
                                  public void onResponse(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                                         Response<AMZNResponse<AMZNVoidResponse>> response)
                                  {
                                      // The public profile already exists on the server, so
                                      // profileError also asks the server to delete it.
                                      if(response.body() == null)
                                      {
                                          Log.e(TAG, "Null create secure body");
                                          Log.e(TAG, "Response code: " + response.code());
                                          profileError(profileId, callback);
                                      }
                                      else if(response.body().error != null)
                                      {
                                          response.body().printError();
                                          profileError(profileId, callback);
                                      }
                                      else
                                          callback.profileSaved();
                                  }

                                  @Override
                                  public void onFailure(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                                        final Throwable t)
                                  {
                                      // Only the local entry is removed on a transport failure; no
                                      // server delete is sent on this path.
                                      Log.e(TAG, "Failure creating secure profile information: " + t);

                                      // Clean up the local entry
                                      deleteLocalProfile();

                                      // Report the error
                                      callback.onNetworkError();
                                  }
                              });
                    }
                }

                @Override
                public void onFailure(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                      final Throwable t)
                {
                    Log.e(TAG, "Failure creating profile: " + t);

                    // Clean up the local entry
                    deleteLocalProfile();

                    // Report the error
                    callback.onNetworkError();
                }
            });
        }
    }

    /**
     * Helper Method: Handle a profile save error
     *
     * @param profileId of the profile to delete on the server
     * @param callback to respond
     */
    private void profileError(@NonNull final String profileId,
                              @NonNull final CacheCallback callback)
    {
        // Delete the local profile
        deleteLocalProfile();

        // Delete the server profile
        mInterface.deleteProfile(profileId).enqueue(new Callback<AMZNResponse<AMZNVoidResponse>>()
        {
            // The caller gets onError whatever the outcome of the server delete.
            @Override
            public void onResponse(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                   final Response<AMZNResponse<AMZNVoidResponse>> response)
            {
                callback.onError();
            }

            @Override
            public void onFailure(final Call<AMZNResponse<AMZNVoidResponse>> call,
                                  final Throwable t)
            {
                callback.onError();
            }
        });
    }

    /**
     * Helper method: Save the current profile information into the profiles cache
     *
     * @return the profile id
     */
    private String saveCurrentProfileInCache()
    {
        // Store the public information
        final AMZNProfile profile = new AMZNProfile();

        // Fresh objects are built from the persistent model, so the cached record is a snapshot
        // taken at save time.
        profile.id = mCurrentProfile.getId();
        profile.userId = mCurrentProfile.getUserId();
        profile.avatarImage = mCurrentProfile.getAvatarUrl();

        // Store the private information
        final AMZNProfileSecureResponse secureProfile = new AMZNProfileSecureResponse();

        secureProfile.profileId = profile.id;
        secureProfile.name = mCurrentProfile.getProfileName();
        secureProfile.gender = mCurrentProfile.getGender();
        secureProfile.age = mCurrentProfile.getProfileAge();
        // A new list is built, so later edits to the model's set do not alter the cached record.
        secureProfile.interests = new ArrayList<>(mCurrentProfile.getInterests());

        // Add the entry to the cache
        final CompleteProfile completeProfile = new CompleteProfile(profile, secureProfile);
        // This replaces any earlier entry with the same id, including one from loadProfiles.
        mProfiles.put(profile.id, completeProfile);

        // Return the profile Id
        return profile.id;
    }

    /**
     * Amazon Profile and Secure Profile information
     */
    private class CompleteProfile
    {
        /**
         * For entries made by this class, mProfile.id always equals mSecureProfile.profileId.
         */
        private final AMZNProfile mProfile;
        private final AMZNProfileSecureResponse mSecureProfile;

        private CompleteProfile(@NonNull final AMZNProfile profile,
                                @NonNull final AMZNProfileSecureResponse secureProfile)
        {
            mProfile = profile;
            mSecureProfile = secureProfile;
        }
    }

    /**
     * Helper Enum: Gender
     */
    public enum Gender
    {
        /** Male **/
        MALE("m"),

        /** Female **/
        FEMALE("f");

        //-----------------------------------------------//

        /** The API Key for this instance */
        private final String mApiKey;

        //-----------------------------------------------//

        /**
         * Construct a new Gender object
         *
         * @param key to use
         */
        Gender(@NonNull final String key)
        {
            mApiKey = key;
        }

        /**
         * Return the API Key
         *
         * @return API Key
         */
        public String getApiKey()
        {
            return mApiKey;
        }

        /**
         * Convert a string to a Gender
         *
         * @param string to convert
         * @return associated Gender
         */
        public static Gender keyToGender(@NonNull final String string)
        {
            // The match is exact and case-sensitive: "m" gives MALE, but "M" is rejected.
            for(final Gender gender : Gender.values())
            {
                if(string.equals(gender.getApiKey()))
                    return gender;
            }

            // Callers must handle this for any key other than "m" or "f".
            throw new IllegalArgumentException("Illegal gender key");
        }
    }

    //-----------------------------------------------//

    /**
     * Callback Interfaces
     */
    public interface ProfilesLoadedCallback extends CacheCallback
    {
        /** Called when the profiles have been loaded **/
        void profilesLoaded();
    }

    /**
     * Each save or create call ends in exactly one of profileSaved, onError or onNetworkError.
     */
    public interface ProfileSavedCallback extends CacheCallback
    {
        /** Called when the profile has been saved **/
        void profileSaved();
    }

    /**
     * Each delete call ends in exactly one of profileDeleted, onError or onNetworkError.
     */
    public interface ProfileDeletedCallback extends CacheCallback
    {
        /** Called when the profile has been deleted **/
        void profileDeleted();
    }
}
