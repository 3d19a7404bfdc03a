/*
 * Gson model for one story's reading progress from getProgressForStory. ReadingProgress is also
 * the element type of AMZNProgressListResponse, and keys missing from the JSON leave progress at 0
 * and completed at false.
 */
package com.amazon.edu.dialog.network.v2.progress;

import com.google.gson.annotations.SerializedName;

public class AMZNProgressResponse {
    @SerializedName("progress")
    public ReadingProgress progress;

    public static class ReadingProgress {
        @SerializedName("profileId")
        public String profileId;
        @SerializedName("storyId")
        public String storyId;
        @SerializedName("progress")
        public double progress;
        @SerializedName("completed")
        public boolean completed;
    }
}
