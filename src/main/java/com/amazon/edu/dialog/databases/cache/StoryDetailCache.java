/*
 * Fetches full details for one story through the story interface, records them under the requested
 * id and hands them to a StoryDetailLoadedCallback. Each call to getStory issues a new request.
 * The outcome reaches the caller as onStoryDetailLoaded on success, onError when the body or data
 * is missing, or onNetworkError on a transport failure.
 */
package com.amazon.edu.dialog.databases.cache;

import android.util.Log;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse.AMZNStoryDetails;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryInterface;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoryDetailCache {
    private static final String TAG = "StoryDetailCache";

    private final AMZNStoryInterface mInterface;
    /**
     * Requested story id to its last downloaded details.
     */
    private final Map<String, AMZNStoryDetails> mCachedStoryDetails = new HashMap<>();

    public StoryDetailCache(AMZNStoryInterface anInterface) {
        mInterface = anInterface;
    }

    public void getStory(final String storyId, final StoryDetailLoadedCallback callback) {
        mInterface.getStoryDetails(storyId, true, true).enqueue(
                new Callback<AMZNResponse<AMZNStoryDetailResponse>>() {
            @Override
            public void onResponse(Call<AMZNResponse<AMZNStoryDetailResponse>> call,
                                   Response<AMZNResponse<AMZNStoryDetailResponse>> response) {
                // Error responses carry no body
                if (response.body() == null || response.body().data == null) {
                    callback.onError();
                    return;
                }
                AMZNStoryDetails detail = response.body().data.storyDetails;
                // Keyed by the storyId argument, not by any id inside the response.
                mCachedStoryDetails.put(storyId, detail);
                callback.onStoryDetailLoaded(detail);
            }

            @Override
            public void onFailure(Call<AMZNResponse<AMZNStoryDetailResponse>> call, Throwable t) {
                Log.e(TAG, "Failure to download details of " + storyId + ": " + t);
                callback.onNetworkError();
            }
        });
    }

    /**
     * onError and onNetworkError come from CacheCallback; this adds the success case, which
     * carries the details.
     */
    public interface StoryDetailLoadedCallback extends CacheCallback {
        void onStoryDetailLoaded(AMZNStoryDetails details);
    }
}
