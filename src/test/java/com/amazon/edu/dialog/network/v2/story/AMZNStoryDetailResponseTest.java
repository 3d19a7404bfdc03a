package com.amazon.edu.dialog.network.v2.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AMZNStoryDetailResponseTest {

    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(AMZNStoryDetailResponse.ThemeCustomization.class, new ThemeCustomizationAdapter())
            .create();

    @Test
    public void readsStoryDetailsWithThemeCustomizationGivenAsString() {
        String json = "{\"storyDetails\":{\"storyId\":\"s1\",\"themeId\":\"space\","
                + "\"messages\":[{\"id\":\"m1\",\"type\":\"text\",\"text\":\"Hi\",\"order\":2}],"
                + "\"themeCustomizations\":\"{\\\"storyId\\\":\\\"s1\\\",\\\"svgBaseUrl\\\":\\\"http://x/a.svg\\\"}\"}}";

        AMZNStoryDetailResponse response = mGson.fromJson(json, AMZNStoryDetailResponse.class);

        assertEquals("s1", response.storyDetails.storyId);
        assertEquals(2, response.storyDetails.messages.get(0).order);
        assertEquals("http://x/a.svg", response.storyDetails.themeCustomizations.svgBaseUrl);
    }

    @Test
    public void readsNullThemeCustomization() {
        AMZNStoryDetailResponse response = mGson.fromJson(
                "{\"storyDetails\":{\"storyId\":\"s2\",\"themeCustomizations\":null}}", AMZNStoryDetailResponse.class);

        assertNull(response.storyDetails.themeCustomizations);
    }
}
