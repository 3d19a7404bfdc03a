/*
 * Caches a profile's story ratings in the STORY_RATINGS store, using each story id directly as an
 * integer key beside the PROFILE_ID key. It talks to AMZNRatingInterface through asynchronous
 * Retrofit calls. setProfileId must come before the cached lookup and setRatingOfStory, since both
 * send getProfileId() to the server.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

import com.amazon.edu.dialog.databases.CacheCallback;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.v2.rating.AMZNRatingInterface;
import com.amazon.edu.dialog.network.v2.rating.AMZNRatingResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersistentStoryRatingsModel extends BasePersistentData {
    private static final String PROFILE_ID = "PROFILE_ID";

    private final AMZNRatingInterface mInterface;

    public interface RatingCallback extends CacheCallback {
        void onRating(int rating);
    }

    public PersistentStoryRatingsModel(final Context context, final AMZNRatingInterface iface) {
        super(context, PersistentDataType.STORY_RATINGS);

        mInterface = iface;
    }

    public void setProfileId(final String profileId) {
        writeString(PROFILE_ID, profileId);
    }
    public String getProfileId() {
        return getString(PROFILE_ID);
    }

    /**
     * A stored value equal to DEFAULT_INTEGER counts as not yet fetched; any other value is
     * returned at once without a network call.
     */
    public void getRatingOfStory(final String storyId, final RatingCallback callback) {
        if (getInteger(storyId) == DEFAULT_INTEGER) {
            mInterface.getRatingOfStory(getProfileId(), storyId).enqueue(new Callback<AMZNResponse<AMZNRatingResponse>>() {
                @Override
                public void onResponse(Call<AMZNResponse<AMZNRatingResponse>> call, Response<AMZNResponse<AMZNRatingResponse>> response) {
                    // A reply without a body or data is recorded as rating 0, so later lookups
                    // return 0 from the store instead of asking again.
                    int rating = 0;
                    if (response.body() != null && response.body().data != null) {
                        rating = response.body().data.rating;
                    }

                    writeInteger(storyId, rating);
                    callback.onRating(rating);
                }

                @Override
                public void onFailure(Call<AMZNResponse<AMZNRatingResponse>> call, Throwable t) {
                    // Nothing is written on failure, so the next call asks the server again.
                    callback.onNetworkError();
                }
            });
        }
        else {
            callback.onRating(getInteger(storyId));
        }
    }

    /**
     * Always asks the server for the given profile and never reads or writes the store; a missing
     * body reports onError and a body without data reports -1.
     */
    public void getRatingOfStoryForProfile(final String storyId, final String profileId, final RatingCallback callback) {
        mInterface.getRatingOfStory(profileId, storyId).enqueue(new Callback<AMZNResponse<AMZNRatingResponse>>() {
            @Override
            public void onResponse(Call<AMZNResponse<AMZNRatingResponse>> call, Response<AMZNResponse<AMZNRatingResponse>> response) {
                if (response.body() == null) {
                    callback.onError();
                    return;
                }

                if (response.body().data == null) {
                    callback.onRating(-1);
                }
                else {
                    callback.onRating(response.body().data.rating);
                }
            }

            @Override
            public void onFailure(Call<AMZNResponse<AMZNRatingResponse>> call, Throwable throwable) {
                callback.onNetworkError();
            }
        });
    }

    /**
     * The local value is written before the request and the server reply is ignored, so the stored
     * rating stands whether or not the upload succeeds.
     */
    public void setRatingOfStory(final String storyId, final int rating) {
        writeInteger(storyId, rating);
        mInterface.setRatingOfStory(getProfileId(), storyId, rating).enqueue(EMPTY_CALLBACK);
    }
}
