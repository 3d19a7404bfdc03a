/*
 * Gson model for a parent metrics reply, holding one ParentMetrics object with named metric
 * values, the last story read, a summary and an illustrator name.
 */
package com.amazon.edu.dialog.network.v2.parent;

import com.amazon.edu.dialog.network.responses.StoryModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AMZNParentDashboardMetricsResponse
{
    @SerializedName("parentMetrics")
    public ParentMetrics parentMetrics;

    /**
     * One metric row, in which the JSON keys displayName and displayPriority map to the shorter
     * Java names name and priority.
     */
    public static class ParentMetric
    {
        @SerializedName("displayName")
        public String name;

        /**
         * Because this is an int, a reply without this key leaves it at 0.
         */
        @SerializedName("displayPriority")
        public int priority;

        @SerializedName("value")
        public String value;
    }

    public static class ParentMetrics
    {
        /**
         * Shares its name with the outer field, but it maps the JSON key "metrics".
         */
        @SerializedName("metrics")
        public List<ParentMetric> parentMetrics;

        @SerializedName("lastReadStory")
        public StoryModel lastReadStory;

        @SerializedName("summary")
        public String summary;

        @SerializedName("illustratorName")
        public String illustratorName;
    }
}
