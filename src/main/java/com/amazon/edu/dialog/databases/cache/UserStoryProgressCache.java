/*
 * Holds reading progress per story id, loaded in bulk for a profile from the progress interface
 * and updated one story at a time as reading moves on. setProfileId replaces the whole map with
 * the server's list, marks entries above 90 as completed, then signals onProgressCached; the
 * lookup methods read whatever that load left. updateStoryProgress changes one entry locally and
 * sends the value to the server, logging any failure rather than reporting it.
 */
package com.amazon.edu.dialog.databases.cache;

import android.util.Log;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;
import com.amazon.edu.dialog.network.v2.progress.AMZNProgressInterface;
import com.amazon.edu.dialog.network.v2.progress.AMZNProgressListResponse;
import com.amazon.edu.dialog.network.v2.progress.AMZNProgressResponse;
import com.amazon.edu.dialog.network.v2.progress.AMZNProgressResponse.ReadingProgress;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserStoryProgressCache {
    private static final String TAG = "UserStoryProgressCache";

    private final AMZNProgressInterface mInterface;
    /**
     * Story id to progress; a successful batch load replaces all entries, and updateStoryProgress
     * adds or replaces one.
     */
    private final Map<String, AMZNProgressResponse.ReadingProgress> mProgressModels = new HashMap<>();

    /**
     * onProgressCached signals that a batch load finished or was skipped for the demo profile;
     * failures use CacheCallback's error methods.
     */
    public interface StoryProgressCallback extends CacheCallback {
        void onProgressCached();
    }

    public UserStoryProgressCache(final AMZNProgressInterface progressInterface) {
        mInterface = progressInterface;
    }

    public void clear() {
        mProgressModels.clear();
    }

    public boolean contains(final String storyId) {
        return mProgressModels.containsKey(storyId);
    }

    public void setProfileId(final String profileId,
                             final StoryProgressCallback callback) {
        // The "Demo" profile skips the request, leaves the map as it is and reports success at
        // once.
        if (profileId.equals("Demo")) {
            callback.onProgressCached();
        } else {
            mInterface.batchGetProgress(profileId).enqueue(new Callback<AMZNResponse<AMZNProgressListResponse>>() {
                @Override
                public void onResponse(Call<AMZNResponse<AMZNProgressListResponse>> call,
                                       Response<AMZNResponse<AMZNProgressListResponse>> response) {

                    if (response.body() == null) {
                        Log.e(TAG, "Null batch progress body");
                        callback.onError();
                    } else if (response.body().data == null) {
                        Log.e(TAG, "Null batch progress data");
                        callback.onError();
                    } else {
                        final AMZNProgressListResponse data = response.body().data;
                        // Cleared only after data has arrived, so a failed or empty-bodied
                        // response keeps the previous entries.
                        mProgressModels.clear();
                        for (AMZNProgressResponse.ReadingProgress progress : data.progressList) {
                            // An entry counts as completed if the server says so or if progress is
                            // strictly above 90: for example, 95.0 becomes completed, while 90.0
                            // keeps the server's flag.
                            progress.completed = progress.completed || (progress.progress > 90d);
                            // A later entry with the same storyId replaces an earlier one.
                            mProgressModels.put(progress.storyId, progress);
                        }
                        callback.onProgressCached();
                    }
                }

                @Override
                public void onFailure(Call<AMZNResponse<AMZNProgressListResponse>> call, Throwable t) {
                    Log.e(TAG, "Progress batch download failed: " + t);
                    callback.onNetworkError();
                }
            });
        }
    }

    /**
     * True once any entry is present; the demo path adds none, so it leaves this result unchanged.
     */
    public boolean hasAnyProgress() {
        return mProgressModels.size() > 0;
    }

    /**
     * Returns null for a story with no recorded progress.
     */
    public ReadingProgress getStoryProgress(String storyId) {
        return mProgressModels.get(storyId);
    }

    public void updateStoryProgress(final ReadingProgress progress) {
        // The local write happens before the request and is not rolled back, so lookups show the
        // new value even if the upload fails.
        mProgressModels.put(progress.storyId, progress);
        // Sends only profileId, storyId and progress; the completed flag is not part of the
        // request.
        mInterface.updateReadingProgress(
                progress.profileId,
                progress.storyId,
                progress.progress
        ).enqueue(new Callback<AMZNResponse<AMZNVoidResponse>>() {
            @Override
            public void onResponse(Call<AMZNResponse<AMZNVoidResponse>> call,
                                   Response<AMZNResponse<AMZNVoidResponse>> response) {
                // Failures are only logged, and the caller gets no callback for this update.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Unsuccessful progress update");
                } else if (response.body().error != null) {
                    response.body().printError();
                }
            }

            @Override
            public void onFailure(Call<AMZNResponse<AMZNVoidResponse>> call, Throwable t) {
                Log.e(TAG, "UpdateStoryProgress failure: " + t);
            }
        });
    }
}
