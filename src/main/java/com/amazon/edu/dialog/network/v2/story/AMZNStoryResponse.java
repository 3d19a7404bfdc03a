/*
 * Gson wrapper for the single StoryModel that getStory returns under the key story.
 */
package com.amazon.edu.dialog.network.v2.story;

import com.amazon.edu.dialog.network.responses.StoryModel;
import com.google.gson.annotations.SerializedName;

public class AMZNStoryResponse {
    @SerializedName("story")
    public StoryModel story;
}
