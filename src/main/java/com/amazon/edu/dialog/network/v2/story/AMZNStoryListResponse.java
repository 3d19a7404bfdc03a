/*
 * Gson wrapper for the StoryModel array that the story list endpoints share.
 */
package com.amazon.edu.dialog.network.v2.story;

import com.amazon.edu.dialog.network.responses.StoryModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AMZNStoryListResponse {
    @SerializedName("stories")
    public List<StoryModel> stories;
}
