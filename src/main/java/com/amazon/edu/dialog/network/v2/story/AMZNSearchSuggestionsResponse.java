/*
 * Gson model for the words list that getSearchSuggestions returns.
 */
package com.amazon.edu.dialog.network.v2.story;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AMZNSearchSuggestionsResponse {
    @SerializedName("words")
    public List<String> words;
}
