/*
 * A collection read from the v2 JSON, holding its display fields and a list of items that may be
 * stories or nested collections. CollectibleModel.Deserializer picks this class for any item
 * object that carries items or collectionType.
 */
package com.amazon.edu.dialog.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CollectionModel extends CollectibleModel {
    @SerializedName("name")
    public String name;

    @SerializedName("imageName")
    public String imageName;

    /** "Collection" when the items are collections themselves */
    @SerializedName("collectionType")
    public String collectionType;

    /**
     * Stays empty rather than null when the JSON has no items key. Each element is a StoryModel or
     * a nested CollectionModel, told apart by CollectibleModel.Deserializer.
     */
    @SerializedName("items")
    public List<CollectibleModel> items = new ArrayList<>();

    @SerializedName("hasNewStory")
    public boolean hasNewStory;

    @SerializedName("isNew")
    public boolean isNew;

    @SerializedName("offsetBackground")
    public boolean offsetBackground;

    @SerializedName("backgroundPortrait")
    public String backgroundPortrait;

    @SerializedName("backgroundLandscape")
    public String backgroundLandscape;

    @SerializedName("heroText")
    public String heroText;

    @SerializedName("heroImageUrl")
    public String heroImageUrl;
}
