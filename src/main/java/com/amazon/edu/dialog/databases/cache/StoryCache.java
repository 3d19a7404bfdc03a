/*
 * Keeps in-memory story models and the id lists returned by each kind of story query, filling them
 * from Retrofit calls on the story interface. Every list loader gives its caller only story ids
 * through StoriesLoadedCallback, while the models go into mStoryCache and are read back with
 * getStory. Genre, recommended, recently-added and popular lists are served from cache once
 * loaded. Search, similar, recently-read and suggestion requests go to the network on every call.
 * A cache hit calls back synchronously before the method returns, whereas a miss calls back later
 * from Retrofit. clear() empties all three maps at once.
 */
package com.amazon.edu.dialog.databases.cache;

import android.util.Log;

import com.amazon.edu.dialog.databases.managers.StoryCacheManager.StoriesLoadedCallback;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.StoryModel;
import com.amazon.edu.dialog.network.v2.story.AMZNSearchSuggestionsResponse;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryInterface;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryListResponse;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoryCache {
    private static final String TAG = "StoryCache";

    private final AMZNStoryInterface mInterface;
    /**
     * Story id to model, filled by every list load, by getStoryAsync and by registerStory, and
     * read by getStory.
     */
    private final Map<String, StoryModel> mStoryCache = new HashMap<>();
    /**
     * Genre id to the ordered id list last loaded for that genre, so that each genre keeps its own
     * entry instead of sharing the single GENRE slot in mRequestCache.
     */
    private final Map<String, List<String>> mGenreStoryIdCache = new HashMap<>();
    /**
     * One id list per request type, overwritten by each successful list load of that type; the key
     * ignores profileId, query and filter.
     */
    private final Map<RequestType, List<String>> mRequestCache = new HashMap<>();

    /**
     * Labels a list request, both as the mRequestCache key and in log messages.
     */
    private enum RequestType {
        GENRE,
        POPULAR,
        RECOMMENDED,
        RECENTLY_ADDED,
        SEARCH,
        SIMILAR,
        RECENTLY_READ,
        SEARCH_SUGGESTIONS
    }

    public StoryCache(final AMZNStoryInterface inf) {
        mInterface = inf;
    }

    /**
     * Empties the models and both id-list caches together, so no cached id list is left pointing
     * at a dropped model; requests already in flight still write into the maps when they answer.
     */
    public void clear() {
        mStoryCache.clear();
        mGenreStoryIdCache.clear();
        mRequestCache.clear();
    }

    /**
     * Lookup only: on a miss it logs an error and returns null rather than fetching, and a model
     * is present only after a list load, getStoryAsync or registerStory has stored it.
     */
    public StoryModel getStory(final String storyId) {
        StoryModel model = null;
        if (!mStoryCache.containsKey(storyId)) {
            Log.e(TAG, "Cache miss for storyId: " + storyId);
        } else {
            model = mStoryCache.get(storyId);
        }

        return model;
    }

    /**
     * The callback receives a one-element id list, not the model, and the model is then read
     * through getStory; a cached id answers synchronously, otherwise the story is fetched and
     * stored first.
     */
    public void getStoryAsync(final String storyId, final StoriesLoadedCallback callback) {
        if (mStoryCache.containsKey(storyId)) {
            callback.onStoriesLoaded(Collections.singletonList(storyId));
        } else {
            mInterface.getStory(storyId).enqueue(new Callback<AMZNResponse<AMZNStoryResponse>>() {
                @Override
                public void onResponse(Call<AMZNResponse<AMZNStoryResponse>> call,
                                       Response<AMZNResponse<AMZNStoryResponse>> response) {
                    // Error responses carry no body
                    if (response.body() == null || response.body().data == null) {
                        callback.onError();
                        return;
                    }
                    // Stored under the id the server returned, which is also the id reported back
                    // to the caller.
                    StoryModel story = response.body().data.story;
                    mStoryCache.put(story.id, story);
                    callback.onStoriesLoaded(Collections.singletonList(story.id));
                }

                @Override
                public void onFailure(Call<AMZNResponse<AMZNStoryResponse>> call, Throwable t) {
                    callback.onNetworkError();
                }
            });
        }
    }

    /**
     * Adds a model only when its id is absent, so an already cached model is kept; list loads, by
     * contrast, overwrite existing models.
     */
    public void registerStory(final StoryModel story) {
        final String id = story.id;
        if (!mStoryCache.containsKey(id)) {
            mStoryCache.put(id, story);
        }
    }

    // region Genre
    public void loadStoriesInGenre(final String genreId,
                                   final String profileId,
                                   final StoriesLoadedCallback callback) {
        // Each genre id is fetched once, and later calls get the same list until clear().
        if (mGenreStoryIdCache.containsKey(genreId)) {
            callback.onStoriesLoaded(mGenreStoryIdCache.get(genreId));
        } else {
            mInterface.getStoriesInGenre(genreId, profileId)
                .enqueue(newCallback(RequestType.GENRE, new StoriesLoadedCallback() {
                    @Override
                    public void onStoriesLoaded(List<String> newStoryIds) {
                        mGenreStoryIdCache.put(genreId, newStoryIds);
                        callback.onStoriesLoaded(newStoryIds);
                    }

                    @Override
                    public void onError() {
                        callback.onError();
                    }

                    @Override
                    public void onNetworkError() {
                        callback.onNetworkError();
                    }
                }));
        }
    }
    // endregion

    public void loadRecommendedStories(final String profileId, final StoriesLoadedCallback callback) {
        // Keyed by type alone, so once loaded the same list is returned for any profileId until
        // clear().
        if (mRequestCache.containsKey(RequestType.RECOMMENDED)) {
            callback.onStoriesLoaded(mRequestCache.get(RequestType.RECOMMENDED));
        } else {
            mInterface.getRecommendedStories(profileId).enqueue(newCallback(RequestType.RECOMMENDED, callback));
        }
    }

    public void loadRecentlyAddedStories(final String profileId, final StoriesLoadedCallback callback) {
        if (mRequestCache.containsKey(RequestType.RECENTLY_ADDED)) {
            callback.onStoriesLoaded(mRequestCache.get(RequestType.RECENTLY_ADDED));
        } else {
            mInterface.getRecentlyAddedStories(profileId).enqueue(newCallback(RequestType.RECENTLY_ADDED, callback));
        }

    }

    public void loadPopularStories(final String profileId, final StoriesLoadedCallback callback) {
        if (mRequestCache.containsKey(RequestType.POPULAR)) {
            callback.onStoriesLoaded(mRequestCache.get(RequestType.POPULAR));
        } else {
            mInterface.getPopularStories(profileId).enqueue(newCallback(RequestType.POPULAR, callback));
        }

    }

    /**
     * Shares the SEARCH type and endpoint with performSearchForStories, passing the filter where a
     * search passes the query; neither reads the cache, so each call reaches the network.
     */
    public void loadHolidayStories(final String filter, final String profileId,
                                   final StoriesLoadedCallback callback) {
        mInterface.performSearchForStoriesWithFilter(filter, profileId)
                .enqueue(newCallback(RequestType.SEARCH, callback));
    }

    public void performSearchForStories(final String query, final String profileId,
                                        final StoriesLoadedCallback callback) {
        mInterface.performSearchForStoriesWithFilter(query, profileId)
                .enqueue(newCallback(RequestType.SEARCH, callback));
    }

    public void loadSimilarStories(final String storyId, final String profileId,
                                   final StoriesLoadedCallback callback) {
        // Not cached per storyId: each call refetches and overwrites the single SIMILAR entry.
        mInterface.getSimilarStories(storyId, profileId).enqueue(newCallback(RequestType.SIMILAR, callback));
    }

    public void loadRecentlyReadStories(final String profileId, final StoriesLoadedCallback callback) {
        // Fetched on every call, so the list follows the server's reading history each time.
        mInterface.getRecentlyRead(profileId).enqueue(newCallback(RequestType.RECENTLY_READ, callback));
    }

    public void getSearchSuggestions(final String query, final String profileId,
                                     final StoriesLoadedCallback callback) {
        // Uses the suggestions overload of newCallback, which reports suggestion words instead of
        // story ids and stores nothing.
        mInterface.getSearchSuggestions(query, profileId).enqueue(newCallback(callback));
    }

    /**
     * Turns a suggestions response into onStoriesLoaded(words): a non-2xx status or null data maps
     * to onError, and a transport failure maps to onNetworkError.
     */
    private Callback<AMZNResponse<AMZNSearchSuggestionsResponse>> newCallback(
            final StoriesLoadedCallback callback) {

        return new Callback<AMZNResponse<AMZNSearchSuggestionsResponse>>() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onResponse(Call<AMZNResponse<AMZNSearchSuggestionsResponse>> call,
                                   Response<AMZNResponse<AMZNSearchSuggestionsResponse>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Unsuccessful suggestions: " + response.code());
                    callback.onError();
                } else {
                    final AMZNResponse<AMZNSearchSuggestionsResponse> rBody = response.body();
                    final AMZNSearchSuggestionsResponse body = rBody.data;
                    if (body == null) {
                        Log.e(TAG, "Null stories body data for: suggestions");
                        callback.onError();
                    } else {
                        callback.onStoriesLoaded(body.words);
                    }
                }
            }

            @Override
            public void onFailure(Call<AMZNResponse<AMZNSearchSuggestionsResponse>> call, Throwable t) {
                Log.e(TAG, "Failure loading suggestions: " + t);
                callback.onNetworkError();
            }
        };
    }

    /**
     * Shared handler for every story-list request: on success it stores each model, records the
     * ordered id list under type and passes that list to the caller.
     */
    private Callback<AMZNResponse<AMZNStoryListResponse>> newCallback(
            final RequestType type,
            final StoriesLoadedCallback callback) {

        return new Callback<AMZNResponse<AMZNStoryListResponse>>() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onResponse(Call<AMZNResponse<AMZNStoryListResponse>> call,
                                   Response<AMZNResponse<AMZNStoryListResponse>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Unsuccessful " + type + ": " + response.code());
                    callback.onError();
                } else {
                    final AMZNResponse<AMZNStoryListResponse> rBody = response.body();
                    final AMZNStoryListResponse body = rBody.data;
                    if (body == null) {
                        Log.e(TAG, "Null stories body data for: " + type);
                        callback.onError();
                    } else {
                        // An id is added for each entry in server order, so a story repeated in
                        // the batch stays repeated in the list.
                        final List<String> storyIds = new ArrayList<>();
                        int batchDuplicates = 0;
                        for (StoryModel story : body.stories) {
                            if (mStoryCache.containsKey(story.id)) {
                                batchDuplicates += 1;
                            }
                            storyIds.add(story.id);
                            mStoryCache.put(story.id, story);
                        }
                        // For GENRE this slot holds whichever genre loaded last; the genre wrapper
                        // also keys the same list by genreId.
                        mRequestCache.put(type, storyIds);
                        // Runs after both caches are updated, so getStory finds every returned id.
                        callback.onStoriesLoaded(storyIds);
                    }
                }
            }

            @Override
            public void onFailure(Call<AMZNResponse<AMZNStoryListResponse>> call, Throwable t) {
                Log.e(TAG, "Failure loading " + type + ": " + t);
                callback.onNetworkError();
            }
        };
    }
}
