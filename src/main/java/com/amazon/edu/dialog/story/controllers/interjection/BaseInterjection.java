package com.amazon.edu.dialog.story.controllers.interjection;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * Holds one dialog description built at construction. Each showDialog call builds and shows a new
 * AlertDialog from it.
 */
public abstract class BaseInterjection {

    private final InterjectionDialog mDialog;
    /**
     * Starts true for every interjection. StoryInterjectionController.followMessageChanges flips
     * it for all interjections at once.
     */
    protected boolean mShouldFollowNewMessages = true;

    public BaseInterjection(String text,
                            InterjectionDialog.InterjectionType type,
                            @Nullable InterjectionDialog.ButtonContents firstButton,
                            @Nullable InterjectionDialog.ButtonContents secondButton) {
        // Text, type and buttons are fixed here. A null button is hidden when the dialog is shown.
        mDialog = new InterjectionDialog(text, type, firstButton, secondButton);
    }

    public void showDialog(Context context, InterjectionDialog.InterjectionButtonCallback callback) {
        mDialog.buildAndShow(context, callback);
    }

    protected void setShouldFollowNewMessages(boolean shouldFollow) {
        mShouldFollowNewMessages = shouldFollow;
    }

    protected boolean shouldFollowNewMessages() {
        return mShouldFollowNewMessages;
    }

    /**
     * Whether this interjection should be displayed based on the current state of the reader.
     *
     * @param messageNumber Index of the newly presented message
     * @param timeFromLastAdvance Time since last slide advance
     */
    protected abstract boolean shouldShowDialog(int messageNumber, long timeFromLastAdvance);
}
