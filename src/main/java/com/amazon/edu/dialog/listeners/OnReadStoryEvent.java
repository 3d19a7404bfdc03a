/*
 * Holds the id of one story, fixed when the event is built.
 */
package com.amazon.edu.dialog.listeners;

public class OnReadStoryEvent {

    public final String storyId;

    public OnReadStoryEvent(String storyId) {
        this.storyId = storyId;
    }
}
