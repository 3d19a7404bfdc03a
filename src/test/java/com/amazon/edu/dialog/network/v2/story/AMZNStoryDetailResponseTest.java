/*
 * Parses story-detail JSON with the app's own Gson from AMZNApiInterface.buildGson, checking that
 * an explicit null themeCustomizations becomes a null field while the other fields, such as
 * storyId, are still read.
 */
package com.amazon.edu.dialog.network.v2.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.edu.dialog.network.AMZNApiInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AMZNStoryDetailResponseTest {

    @Test
    public void storyDetailsWithoutThemeCustomizationReadAsNull() {
        AMZNStoryDetailResponse response = AMZNApiInterface.buildGson().fromJson(
                "{\"storyDetails\":{\"storyId\":\"s2\",\"themeCustomizations\":null}}", AMZNStoryDetailResponse.class);

        assertEquals("s2", response.storyDetails.storyId);
        assertNull(response.storyDetails.themeCustomizations);
    }
}
