/*
 * Front for three caches built from the story and progress interfaces: StoryCache for story lists
 * and single stories, StoryDetailCache for story details, and UserStoryProgressCache for reading
 * progress. Most list and search loads pass the profile id stored by setProfileId, so that call
 * should come first; until then the id passed along is null. loadSimilarStories is the one list
 * load that takes its profile id from the caller instead. cacheCollectionStories walks nested
 * collections and registers every story it finds in StoryCache.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.databases.cache.StoryCache;
import com.amazon.edu.dialog.databases.cache.StoryDetailCache;
import com.amazon.edu.dialog.databases.cache.UserStoryProgressCache;
import com.amazon.edu.dialog.network.responses.CollectibleModel;
import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.network.responses.StoryModel;
import com.amazon.edu.dialog.network.v2.progress.AMZNProgressInterface;
import com.amazon.edu.dialog.network.v2.progress.AMZNProgressResponse;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryInterface;

import java.util.List;

public class StoryCacheManager extends BaseManager {
    private final StoryCache mStoryCache;
    private final StoryDetailCache mStoryDetailCache;
    private final UserStoryProgressCache mStoryProgressCache;

    /**
     * Set only through setProfileId and passed to the StoryCache list and search calls; null until
     * the first setProfileId.
     */
    private String mProfileId;

    public StoryCacheManager(Context context, AMZNStoryInterface storyInterface,
                             AMZNProgressInterface progressInterface) {
        super(context);
        mStoryCache = new StoryCache(storyInterface);
        mStoryDetailCache = new StoryDetailCache(storyInterface);
        mStoryProgressCache = new UserStoryProgressCache(progressInterface);
    }

    public StoryCache getStoryCache() {
        return mStoryCache;
    }

    /**
     * Clears only the story cache; reading progress is cleared separately by clearProfileData.
     */
    public void clearStoryCache() {
        mStoryCache.clear();
    }

    public UserStoryProgressCache getStoryProgressCache() {
        return mStoryProgressCache;
    }

    /**
     * Clears the progress cache only; mProfileId keeps its value, so later loads still use the
     * last profile.
     */
    public void clearProfileData() {
        mStoryProgressCache.clear();
    }

    /**
     * The id is stored here and handed with the callback to the progress cache, so both hold the
     * same current profile.
     */
    public void setProfileId(String profileId, UserStoryProgressCache.StoryProgressCallback callback) {
        mProfileId = profileId;
        mStoryProgressCache.setProfileId(profileId, callback);
    }

    /**
     * Synchronous lookup in StoryCache; getStoryAsync is the path that may go to the network.
     */
    public StoryModel getStory(String storyId) {
        return mStoryCache.getStory(storyId);
    }

    public void getStoryAsync(String storyId, final StoryCacheManager.StoriesLoadedCallback callback) {
        // Only getStoryAsync checks connectivity in this class; the other loads delegate without
        // that check.
        if (!isNetworkConnected()) {
            callback.onNetworkError();
            return;
        }

        mStoryCache.getStoryAsync(storyId, callback);
    }

    public void loadStoriesInGenre(String genreId, final StoryCacheManager.StoriesLoadedCallback callback) {
        mStoryCache.loadStoriesInGenre(genreId, mProfileId, callback);
    }

    public void loadRecommendedStories(final StoryCacheManager.StoriesLoadedCallback callback) {
        mStoryCache.loadRecommendedStories(mProfileId, callback);
    }

    public void loadRecentlyAddedStories(final StoryCacheManager.StoriesLoadedCallback callback) {
        mStoryCache.loadRecentlyAddedStories(mProfileId, callback);
    }

    public void loadPopularStories(final StoryCacheManager.StoriesLoadedCallback callback) {
        mStoryCache.loadPopularStories(mProfileId, callback);
    }

    public void performSearchForStories(String searchQuery, final StoryCacheManager.StoriesLoadedCallback callback) {
        mStoryCache.performSearchForStories(searchQuery, mProfileId, callback);
    }

    public void loadHolidayStories(String tagId, final StoriesLoadedCallback callback) {
        mStoryCache.loadHolidayStories(tagId, mProfileId, callback);
    }

    /**
     * Uses the profileId argument rather than mProfileId.
     */
    public void loadSimilarStories(String storyUuid, String profileId, final StoryCacheManager.StoriesLoadedCallback callback) {
        mStoryCache.loadSimilarStories(storyUuid, profileId, callback);
    }

    public void loadRecentlyReadStories(final StoriesLoadedCallback callback) {
        mStoryCache.loadRecentlyReadStories(mProfileId, callback);
    }

    /**
     * Recurses into nested collections and registers each StoryModel; other CollectibleModel kinds
     * are skipped. A collection holding one story and a sub-collection of two stories registers
     * three stories.
     */
    public void cacheCollectionStories(CollectionModel collectionModel) {
        for (CollectibleModel model : collectionModel.items) {
            if (model instanceof CollectionModel) {
                cacheCollectionStories((CollectionModel)model);
            } else if (model instanceof StoryModel) {
                mStoryCache.registerStory((StoryModel) model);
            }
        }
    }

    public void getStoryDetails(String storyId, StoryDetailCache.StoryDetailLoadedCallback callback) {
        mStoryDetailCache.getStory(storyId, callback);
    }

    /**
     * Looks up progress in the progress cache by story uuid.
     */
    public AMZNProgressResponse.ReadingProgress getReadingProgress(String storyUuid) {
        return mStoryProgressCache.getStoryProgress(storyUuid);
    }

    public boolean hasOpenedAnyStory() {
        return mStoryProgressCache.hasAnyProgress();
    }

    public void getSearchSuggestions(String keyword, final StoriesLoadedCallback callback) {
        mStoryCache.getSearchSuggestions(keyword, mProfileId, callback);
    }

    /**
     * Results arrive as story ids rather than as story models.
     */
    public interface StoriesLoadedCallback extends CacheCallback {
        void onStoriesLoaded(List<String> storyIds);
    }

}
