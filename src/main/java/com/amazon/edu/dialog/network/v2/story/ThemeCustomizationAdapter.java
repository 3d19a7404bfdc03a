/*
 * Converts a theme customization that the server sends as a string containing JSON. A JSON null
 * token is consumed and yields null. Any other value is read as a string and parsed with a fresh
 * default Gson, so adapters registered elsewhere are not applied to that inner parse.
 */
package com.amazon.edu.dialog.network.v2.story;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a theme customization that arrives as a JSON-encoded string.
 */

public class ThemeCustomizationAdapter extends TypeAdapter<AMZNStoryDetailResponse.ThemeCustomization> {
    @Override
    public void write(JsonWriter out, AMZNStoryDetailResponse.ThemeCustomization value) throws IOException { }
    @Override public AMZNStoryDetailResponse.ThemeCustomization read(JsonReader in) throws IOException {
        AMZNStoryDetailResponse.ThemeCustomization customization = null;
        if (in.peek() != JsonToken.NULL) {
            Gson gson = new Gson();
            customization = gson.fromJson(in.nextString(), AMZNStoryDetailResponse.ThemeCustomization.class);
        } else {
            in.nextNull();
        }
        return customization;
    }
}
