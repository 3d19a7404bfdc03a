/*
 * Gson model holding the integer rating from getRatingOfStory, which is 0 when the key is absent.
 */
package com.amazon.edu.dialog.network.v2.rating;

import com.google.gson.annotations.SerializedName;

public class AMZNRatingResponse {
    @SerializedName("rating")
    public int rating;
}
