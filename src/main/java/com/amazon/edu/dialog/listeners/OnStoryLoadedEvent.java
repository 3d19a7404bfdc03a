/*
 * Holds one PersistentStoryModel in a final field, set once when the event is built.
 */
package com.amazon.edu.dialog.listeners;

import com.amazon.edu.dialog.databases.persistent.PersistentStoryModel;

public class OnStoryLoadedEvent {

    public final PersistentStoryModel storyModel;

    public OnStoryLoadedEvent(PersistentStoryModel storyModel) {
        this.storyModel = storyModel;
    }
}
