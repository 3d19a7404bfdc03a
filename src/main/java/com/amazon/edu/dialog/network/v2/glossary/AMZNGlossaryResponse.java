package com.amazon.edu.dialog.network.v2.glossary;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The same word can appear under several story keys.
 */
public class AMZNGlossaryResponse
{
    /**
     * Keys are the storyId and values are list of words we've marked for that story.
     */
    @SerializedName("glossary")
    public Map<String, List<String>> glossary;
}
