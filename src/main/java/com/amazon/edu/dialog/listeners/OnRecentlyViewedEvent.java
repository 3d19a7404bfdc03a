/*
 * Holds one StoryModelHome in a final field, set once when the event is built.
 */
package com.amazon.edu.dialog.listeners;

import com.amazon.edu.dialog.story.models.StoryModelHome;

public class OnRecentlyViewedEvent {

    public final StoryModelHome storyModelHome;

    public OnRecentlyViewedEvent(StoryModelHome storyModelHome) {
        this.storyModelHome = storyModelHome;
    }
}
