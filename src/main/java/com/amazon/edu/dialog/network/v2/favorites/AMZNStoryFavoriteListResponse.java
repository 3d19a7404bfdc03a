/*
 * Gson model holding the list of favourite stories, read from the "stories" key of the favourites
 * reply.
 */
package com.amazon.edu.dialog.network.v2.favorites;

import com.amazon.edu.dialog.network.responses.StoryModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AMZNStoryFavoriteListResponse
{
    @SerializedName("stories")
    public List<StoryModel> stories;
}
