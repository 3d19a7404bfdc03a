/*
 * Tracks reading progress for the story currently open, keeping profile, story, percentage and
 * completion in the STORY_PROGRESS store and mirroring changes into a UserStoryProgressCache.
 * setCurrentStory must run first: it seeds the store from the cache without pushing anything back.
 * After that, the public setProgress and setCompleted write locally and then send the full record
 * to the cache through saveCurrentStoryProgress.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

import com.amazon.edu.dialog.databases.cache.UserStoryProgressCache;
import com.amazon.edu.dialog.network.v2.progress.AMZNProgressResponse;

public class PersistentStoryProgressModel extends BasePersistentData {
    private static final String STORY_ID = "STORY_ID";
    private static final String PROFILE_ID = "PROFILE_ID";
    private static final String PROGRESS = "PROGRESS";
    private static final String COMPLETED = "COMPLETED";

    private final UserStoryProgressCache mProgressCache;

    public PersistentStoryProgressModel(final Context context,  final UserStoryProgressCache progressCache) {
        super(context, PersistentDataType.STORY_PROGRESS);

        mProgressCache = progressCache;
    }

    /**
     * With no cached entry the story starts at 0 and not completed under the given profile;
     * otherwise profile and story come from the cached record. Every write here passes false, so
     * opening a story never triggers a save.
     */
    public void setCurrentStory(final String profileId, final String storyId) {
        final AMZNProgressResponse.ReadingProgress progress = mProgressCache.getStoryProgress(storyId);
        clear();

        if (progress == null) {
            setProfileId(profileId);
            setStoryId(storyId);
            setProgress(0, false);
            setCompleted(false, false);
        }
        else {
            setProfileId(progress.profileId);
            setStoryId(progress.storyId);
            setCompleted(progress.completed, false);
            // A finished story reopens from the start: completed at 100 stores progress 0, while
            // completed at 60 keeps 60.
            if (progress.completed && progress.progress >= 100) {
                setProgress(0, false);
            }
            else {
                setProgress((float) progress.progress, false);
            }
        }
    }

    // Text
    public String getStoryId() {
        return getString(STORY_ID);
    }
    private void setStoryId(final String storyId) {
        writeString(STORY_ID, storyId);
    }
    public String getProfileId() {
        return getString(PROFILE_ID);
    }
    private void setProfileId(final String profileId) {
        writeString(PROFILE_ID, profileId);
    }

    // Progress
    public float getProgress() {
        return getFloat(PROGRESS);
    }
    public void setProgress(final float progress) {
        setProgress(progress, true);
    }
    /**
     * The private overloads let setCurrentStory seed values without saving; the public ones pass
     * true.
     */
    private void setProgress(final float progress, final boolean saveToServer) {
        writeFloat(PROGRESS, progress);

        if (saveToServer) {
            saveCurrentStoryProgress();
        }
    }

    public boolean getCompleted() {
        return getBoolean(COMPLETED);
    }
    public void setCompleted(final boolean completed) {
        setCompleted(completed, true);
    }
    private void setCompleted(final boolean completed, final boolean saveToServer) {
        writeBoolean(COMPLETED, completed);

        if (saveToServer) {
            saveCurrentStoryProgress();
        }
    }

    /**
     * Builds the record from the stored values, so it holds the value just set plus the others as
     * last written; a profile id of "Demo" skips the update entirely.
     */
    private void saveCurrentStoryProgress() {
        if (getProfileId().equals("Demo")) {
            return;
        }

        AMZNProgressResponse.ReadingProgress progress = new AMZNProgressResponse.ReadingProgress();
        progress.profileId = getProfileId();
        progress.storyId = getStoryId();
        progress.progress = getProgress();
        progress.completed = getCompleted();

        mProgressCache.updateStoryProgress(progress);
    }
}
