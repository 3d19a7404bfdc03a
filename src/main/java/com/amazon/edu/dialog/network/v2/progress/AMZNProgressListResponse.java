/*
 * Gson wrapper for the progressList array that batchGetProgress returns, made of ReadingProgress
 * entries.
 */
package com.amazon.edu.dialog.network.v2.progress;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AMZNProgressListResponse {
    @SerializedName("progressList")
    public List<AMZNProgressResponse.ReadingProgress> progressList;
}
