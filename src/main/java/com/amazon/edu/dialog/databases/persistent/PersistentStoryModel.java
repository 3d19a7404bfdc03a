/*
 * Snapshots one story's descriptive fields into the STORY persistent store and rebuilds them into
 * a home-screen model. setStoryDBModel wipes the store before writing, so the store holds at most
 * one story at a time. toStoryModelHome reads those same keys back into a fresh StoryModel, which
 * it wraps in a StoryModelHome.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

import com.amazon.edu.dialog.network.responses.StoryModel;
import com.amazon.edu.dialog.story.models.StoryModelHome;

public class PersistentStoryModel extends BasePersistentData {
    private static final String ID = "ID";
    private static final String TITLE = "TITLE";
    private static final String STORY_AUTHOR = "STORY_AUTHOR";
    private static final String STORY_IMAGE = "STORY_IMAGE";
    private static final String STORY_TITLE = "STORY_TITLE";
    private static final String SUMMARY = "SUMMARY";
    private static final String SERIES_NAME = "SERIES_NAME";

    public PersistentStoryModel(final Context context) {
        super(context, PersistentDataType.STORY);
    }

    /**
     * Clearing first drops every key left by the previous story, so fields missing from the new
     * one cannot leak through; story.name is written under both TITLE and STORY_TITLE.
     */
    public void setStoryDBModel(StoryModel story) {
        clear();
        writeString(ID, story.id);
        writeString(TITLE, story.name);
        writeString(STORY_AUTHOR, story.authorName);
        writeString(STORY_IMAGE, story.imageName);
        writeString(STORY_TITLE, story.name);
        writeString(SUMMARY, story.summary);
        writeString(SERIES_NAME, story.seriesName);
    }

    /**
     * Every field comes from the getters below, so calling this before any setStoryDBModel yields
     * whatever getString returns for keys that were never written.
     */
    public StoryModelHome toStoryModelHome() {
        StoryModel story = new StoryModel();
        story.id = getId();
        story.name = getTitle();
        story.name = getStoryTitle();
        story.authorName = getStoryAuthor();
        story.imageName = getStoryImage();
        story.summary = getSummary();
        story.seriesName = getSeriesName();

        return new StoryModelHome(story);
    }

    // Text
    public String getId() {
        return getString(ID);
    }
    public String getTitle() {
        return getString(TITLE);
    }
    public String getStoryAuthor() {
        return getString(STORY_AUTHOR);
    }
    public String getStoryImage() {
        return getString(STORY_IMAGE);
    }
    public String getStoryTitle() {
        return getString(STORY_TITLE);
    }
    public String getSummary() {
        return getString(SUMMARY);
    }
    public String getSeriesName() {
        return getString(SERIES_NAME);
    }
}
