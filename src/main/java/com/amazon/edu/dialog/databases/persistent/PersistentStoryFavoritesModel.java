/*
 * Keeps the current profile's favorite story ids in a persistent string set and keeps it in step
 * with a remote favorites API. setProfileId resets the stored favorites, records the profile id
 * and refills the set from the server, registering each returned story in the story cache.
 * favoriteStory and unfavoriteStory update the local set first and then send the matching request,
 * so isStoryFavorite answers at once without waiting for the network. getFavoriteStoriesFor
 * fetches another profile's list without touching the stored set.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;
import android.util.Log;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.databases.cache.StoryCache;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.StoryModel;
import com.amazon.edu.dialog.network.v2.favorites.AMZNProfileFavoriteInterface;
import com.amazon.edu.dialog.network.v2.favorites.AMZNStoryFavoriteListResponse;

import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersistentStoryFavoritesModel extends BasePersistentData {
    private static final String TAG = "LocalStoryFavoritesMdl";

    /*************************************************************************
     ********************************* Keys **********************************
     *************************************************************************/

    private static final String FAVORITE_STORIES = "FAVORITE_STORIES";
    /**
     * PROFILE_ID is read by favoriteStory and unfavoriteStory to choose which profile the remote
     * requests target.
     */
    private static final String PROFILE_ID = "PROFILE_ID";

    /*************************************************************************
     ********************************* APIs **********************************
     *************************************************************************/

    private final AMZNProfileFavoriteInterface mApiInterface;
    /**
     * Every story returned by the full favorites fetch in setProfileId is registered here before
     * its id is added locally.
     */
    private final StoryCache mCache;

    /*************************************************************************
     ************************* Ctor and State Mgmt ***************************
     *************************************************************************/

    public PersistentStoryFavoritesModel(final Context context,
                                         final AMZNProfileFavoriteInterface apiInterface,
                                         final StoryCache storyCache) {
        super(context, PersistentDataType.STORY_FAVORITES);
        mApiInterface = apiInterface;
        mCache = storyCache;
    }

    @Override
    public void clear() {
        // Resets the favorites set to the default before the base class clears, so a later read of
        // FAVORITE_STORIES gets the default set.
        writeStringSet(FAVORITE_STORIES, DEFAULT_STRING_SET());
        super.clear();
    }

    /**
     * Adds a success signal to the error hooks inherited from CacheCallback; exactly one of them
     * fires per setProfileId call.
     */
    public interface FavoritesSetCallback extends CacheCallback {
        void onFavoritesSet();
    }

    /*************************************************************************
     *************************** Public Methods ******************************
     *************************************************************************/

    /* Set Profile ID */

    public void setProfileId(final String profileId, final FavoritesSetCallback callback) {
        // Clearing first drops the previous profile's favorites, so the set is empty until the
        // fetch below refills it.
        clear();
        writeString(PROFILE_ID, profileId);
        final Call<AMZNResponse<AMZNStoryFavoriteListResponse>> apiResp =
                mApiInterface.getAllFavorites(profileId);
        apiResp.enqueue(new Callback<AMZNResponse<AMZNStoryFavoriteListResponse>>() {
            @Override
            public void onResponse(Call<AMZNResponse<AMZNStoryFavoriteListResponse>> call,
                                   Response<AMZNResponse<AMZNStoryFavoriteListResponse>> response) {
                // The checks go body, then data, then stories, so each later step can dereference
                // the earlier one; any null ends in onError with no favorites added.
                if (response.body() == null) {
                    Log.e(TAG, "Favorite response BODY is null: " + response.message());
                    callback.onError();
                } else if (response.body().data == null) {
                    Log.e(TAG, "Favorite response DATA is null: " + response.message());
                    response.body().printError();
                    callback.onError();
                } else if (response.body().data.stories == null) {
                    Log.e(TAG, "Favorite response STORIES is null: " + response.message());
                    response.body().printError();
                    callback.onError();
                } else {
                    // Each story is registered in the cache and its id added to the stored set one
                    // by one, so a duplicate id in the response still leaves one entry.
                    for (StoryModel story : response.body().data.stories) {
                        mCache.registerStory(story);
                        addStory(story.id);
                    }
                    callback.onFavoritesSet();
                }
            }

            @Override
            public void onFailure(Call<AMZNResponse<AMZNStoryFavoriteListResponse>> call, Throwable t) {
                Log.e(TAG, "Failure in loading favorites: " + t);
                // A transport failure is reported through onNetworkError, kept apart from the
                // onError used for a bad or empty response.
                callback.onNetworkError();
            }
        });
    }

    /* Get the list of favorites from Profile ID */

    public interface FavoritesLoadedCallback extends CacheCallback {
        void favoritesLoaded(AMZNStoryFavoriteListResponse storyList);
    }

    /**
     * Only a missing body counts as an error here; the data field is passed to favoritesLoaded as
     * it came, so it may be null.
     */
    public void getFavoriteStoriesFor(String profileId, final FavoritesLoadedCallback callback) {
        final Call<AMZNResponse<AMZNStoryFavoriteListResponse>> apiCall =
                mApiInterface.getAllFavorites(profileId);
        apiCall.enqueue(new Callback<AMZNResponse<AMZNStoryFavoriteListResponse>>() {
            @Override
            public void onResponse(Call<AMZNResponse<AMZNStoryFavoriteListResponse>> call,
                                   Response<AMZNResponse<AMZNStoryFavoriteListResponse>> response) {
                if (response.body() == null) {
                    callback.onError();
                    return;
                }
                callback.favoritesLoaded(response.body().data);
            }

            @Override
            public void onFailure(Call<AMZNResponse<AMZNStoryFavoriteListResponse>> call,
                                  Throwable throwable) {
                callback.onNetworkError();
            }
        });
    }

    /* Get current profile Id. */

    public String getProfileId() {
        return getString(PROFILE_ID);
    }

    /* Favorite a story */

    public void favoriteStory(final String storyId) {
        final String profileId = getProfileId();
        // For the profile id "Demo" nothing changes locally or remotely.
        if (!profileId.equals("Demo")) {
            // The local set changes before the request is sent and is not rolled back if the
            // request fails, since EMPTY_CALLBACK receives the result.
            addStory(storyId);
            mApiInterface.setStoryAsFavorite(profileId, storyId).enqueue(EMPTY_CALLBACK);
        }
    }

    /* Unfavorite a story */

    public void unfavoriteStory(final String storyId) {
        final String profileId = getProfileId();
        // Same order as favoriteStory: the id leaves the local set first, then the remove request
        // is queued with EMPTY_CALLBACK.
        if (!profileId.equals("Demo")) {
            removeStory(storyId);
            mApiInterface.removeStoryAsFavorite(profileId, storyId).enqueue(EMPTY_CALLBACK);
        }
    }

    /* Is Story Favorite */

    public boolean isStoryFavorite(final String storyId) {
        // Checks only the local set, so it reflects favoriteStory and unfavoriteStory calls
        // immediately, before the server has answered.
        return getStringSet(FAVORITE_STORIES).contains(storyId);
    }

    /* Get All Favorites */

    public Set<String> getFavoriteStories() {
        return getStringSet(FAVORITE_STORIES);
    }

    /*************************************************************************
     *************************** Private Methods *****************************
     *************************************************************************/

    private void addStory(final String storyId) {
        // A read-modify-write of the whole set; adding an id already present leaves the set
        // unchanged but still rewrites it.
        final Set<String> favorites = getStringSet(FAVORITE_STORIES);
        favorites.add(storyId);
        writeStringSet(FAVORITE_STORIES, favorites);
    }

    private void removeStory(final String storyId) {
        // Removing an id that is not present leaves the set unchanged, and the set is still
        // written back.
        final Set<String> favorites = getStringSet(FAVORITE_STORIES);
        favorites.remove(storyId);
        writeStringSet(FAVORITE_STORIES, favorites);
    }

}
