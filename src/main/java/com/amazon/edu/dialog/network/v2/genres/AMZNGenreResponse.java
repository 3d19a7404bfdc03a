/*
 * Gson model of a genres answer: a list of genres, each with an id and a display name.
 */
package com.amazon.edu.dialog.network.v2.genres;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AMZNGenreResponse {
    @SerializedName("genres")
    public List<Genre> genres;

    public static class Genre {
        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;
    }
}
