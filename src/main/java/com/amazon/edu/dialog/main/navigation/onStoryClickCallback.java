/*
 * Callbacks a host implements to open a story by id or open a whole shelf.
 */
package com.amazon.edu.dialog.main.navigation;

import com.amazon.edu.dialog.story.models.StoryModelHome;

public interface onStoryClickCallback {
    void onStoryClick(String id);
    void onSeeAllClick(String id, String title, StoryModelHome.ShelfType shelfType);
}
