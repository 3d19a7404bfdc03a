/*
 * Pairs a story id with a favorite flag, both fixed once in the constructor.
 */
package com.amazon.edu.dialog.listeners;

public class OnFavoriteEvent {

    public final String storyId;
    public final boolean isFavorite;

    public OnFavoriteEvent(String storyId, boolean isFavorite) {
        this.storyId = storyId;
        this.isFavorite = isFavorite;
    }
}
