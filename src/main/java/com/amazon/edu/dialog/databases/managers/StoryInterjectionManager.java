/*
 * Holds a set of pending interjections and the one currently active. setCurrentInterjection moves
 * an interjection out of the pending set into the current slot, and clearCurrentInterjection
 * empties the slot without putting it back in the set.
 */
package com.amazon.edu.dialog.databases.managers;

import android.content.Context;

import com.amazon.edu.dialog.databases.base.BaseManager;
import com.amazon.edu.dialog.story.controllers.interjection.BaseInterjection;

import java.util.HashSet;
import java.util.Set;

public class StoryInterjectionManager extends BaseManager {
    /**
     * A HashSet, so adding an equal interjection twice keeps a single entry.
     */
    private final Set<BaseInterjection> mInterjections = new HashSet<>();
    private BaseInterjection mCurrentInterjection = null;

    public StoryInterjectionManager(Context context) {
        super(context);
    }

    public void addInterjection(BaseInterjection interjection) {
        mInterjections.add(interjection);
    }

    /**
     * Returns the live set, so changes made by the caller change the manager's state.
     */
    public Set<BaseInterjection> getInterjections() {
        return mInterjections;
    }

    /**
     * Empties only the pending set; the current interjection is kept.
     */
    public void clear() {
        mInterjections.clear();
    }

    public void setCurrentInterjection(BaseInterjection interjection) {
        mInterjections.remove(interjection);
        mCurrentInterjection = interjection;
    }

    public BaseInterjection getCurrentInterjection() {
        return mCurrentInterjection;
    }

    public void clearCurrentInterjection() {
        mCurrentInterjection = null;
    }
}
