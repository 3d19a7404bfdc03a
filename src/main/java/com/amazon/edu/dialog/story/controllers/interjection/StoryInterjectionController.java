package com.amazon.edu.dialog.story.controllers.interjection;

import android.content.Context;

import com.amazon.edu.dialog.databases.managers.StoryInterjectionManager;

/**
 * This controller is responsible for showing different types of dialogs during the course of
 * the story.
 */
public class StoryInterjectionController {

    // Manager for the interjections (we talk to it that way)
    private final StoryInterjectionManager mManager;

    // Important parameters we need
    private long mLastAdvanceTimestamp = System.currentTimeMillis();
    /**
     * Starts at -1 so that message index 0 counts as new.
     */
    private int mPrevMessageIndex = -1;
    private final InterjectionDialog.InterjectionButtonCallback mInterjectionCallback;

    public StoryInterjectionController(StoryInterjectionManager manager, InterjectionDialog.InterjectionButtonCallback interjectionCallback) {
        mManager = manager;
        mInterjectionCallback = interjectionCallback;
    }

    public void addInterjection(BaseInterjection interjection) {
        mManager.addInterjection(interjection);
    }

    //
    // Public API
    //

    /**
     * Enable/disable whether interjections should react to new reader messages.
     */
    public void followMessageChanges(boolean shouldFollow) {
        for (BaseInterjection interjection : mManager.getInterjections()) {
            interjection.setShouldFollowNewMessages(shouldFollow);
        }
    }

    /**
     * Attempt to display the next available interjection, _if_ there is one that applies
     */
    public void nextMessage(Context context, int messageNumber) {
        long currentTimestamp = System.currentTimeMillis();
        // Measured from the previous call, even an ignored one. On the first call it is measured
        // from construction. For example, calls at 1000 and 4500 ms give 3500.
        long msSinceLastAdvance = currentTimestamp - mLastAdvanceTimestamp;
        mLastAdvanceTimestamp = currentTimestamp;

        // Only react to messages past the last one seen
        if (messageNumber > mPrevMessageIndex) {
            mPrevMessageIndex = messageNumber;

            // Then display an interjection, if possible.
            // ONLY TAKE FIRST POSSIBLE INTERJECTION (otherwise it could trigger two interjections potentially)
            BaseInterjection interjection = null;
            // Manager order sets priority: the first interjection that matches wins, and at most
            // one is shown per message.
            for (BaseInterjection possibleInterjection : mManager.getInterjections()) {
                if (possibleInterjection.shouldShowDialog(messageNumber, msSinceLastAdvance)) {
                    interjection = possibleInterjection;
                    break;
                }
            }

            // We were able to get an interjection, so display it and set as current
            if (interjection != null) {
                // Stays current until a button is tapped, so showCurrentInterjection can show it
                // again meanwhile.
                mManager.setCurrentInterjection(interjection);

                // Got a current interjection, so show it.
                showCurrentInterjection(context);
            }

        }
    }

    public void showCurrentInterjection(Context context) {
        // Does nothing when no interjection is current.
        if (hasCurrentInterjection()) {
            mManager.getCurrentInterjection().showDialog(context, new InterjectionDialog.InterjectionButtonCallback() {
                @Override
                public void interjectionWillShow(InterjectionDialog.InterjectionType type) {
                    mInterjectionCallback.interjectionWillShow(type);
                }

                @Override
                public void interjectionButtonTapped(InterjectionDialog.InterjectionType type, boolean action) {
                    mInterjectionCallback.interjectionButtonTapped(type, action);
                    // Cleared only after a button tap. A dialog closed any other way leaves the
                    // interjection current.
                    mManager.clearCurrentInterjection();
                }
            });
        }
    }

    public boolean hasCurrentInterjection() {
        return mManager.getCurrentInterjection() != null;
    }
}
