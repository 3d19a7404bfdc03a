/*
 * Gson model for the parent dashboard reply. It holds a list of stories, each wrapping a
 * StoryModel with a type, a summary and an illustrator name, plus a list of metrics.
 */
package com.amazon.edu.dialog.network.v2.parent;

import com.amazon.edu.dialog.network.responses.StoryModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AMZNParentDashboardResponse
{
    @SerializedName("stories")
    public List<ParentStory> stories;

    @SerializedName("metrics")
    public List<ParentMetric> metrics;

    public static class ParentStory
    {
        @SerializedName("story")
        public StoryModel story;

        /**
         * Kept as a raw string, and nothing here limits its values.
         */
        @SerializedName("type")
        public String type;

        @SerializedName("summary")
        public String summary;

        @SerializedName("illustratorName")
        public String illustratorName;
    }

    /**
     * Separate from the class of the same name in AMZNParentDashboardMetricsResponse even though
     * the fields and JSON keys match, so the two types cannot be used in place of each other.
     */
    public static class ParentMetric
    {
        @SerializedName("displayName")
        public String name;

        @SerializedName("displayPriority")
        public int priority;

        @SerializedName("value")
        public String value;
    }
}
