package com.amazon.edu.dialog.network.responses;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * Anything a collection can hold: a story or another collection.
 */
public class CollectibleModel {
    @SerializedName("id")
    public String id;

    /**
     * Reads a collection item as a {@link CollectionModel} when it carries the fields of a collection
     * (its own items or a collection type), else as a {@link StoryModel}.
     */
    public static class Deserializer implements JsonDeserializer<CollectibleModel> {
        @Override
        public CollectibleModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            JsonObject object = json.getAsJsonObject();
            if (object.has("items") || object.has("collectionType")) {
                return context.deserialize(json, CollectionModel.class);
            }
            return context.deserialize(json, StoryModel.class);
        }
    }
}
