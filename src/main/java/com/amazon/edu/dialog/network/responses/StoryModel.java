/*
 * A story as it appears among a collection's items, with its id inherited from CollectibleModel.
 * CollectibleModel.Deserializer chooses this type for any item object that has neither items nor
 * collectionType.
 */
package com.amazon.edu.dialog.network.responses;

import com.google.gson.annotations.SerializedName;

public class StoryModel extends CollectibleModel {
    @SerializedName("name")
    public String name;

    @SerializedName("authorName")
    public String authorName;

    @SerializedName("imageName")
    public String imageName;

    @SerializedName("summary")
    public String summary;

    @SerializedName("seriesName")
    public String seriesName;

    @SerializedName("genreName")
    public String genreName;
}
