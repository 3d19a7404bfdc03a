/*
 * Holds the story's interjection controller and the last known tap-or-scroll and font-override
 * settings. The constructor wraps the story manager's interjection manager and clears it unless
 * told to keep it. The show, add and message-change methods forward to the interjection
 * controller. init seeds both settings from the profile, and the two update methods compare new
 * values against them.
 */
package com.amazon.edu.dialog.story.controllers;

import android.content.Context;

import com.amazon.edu.dialog.databases.managers.CurrentStoryManager;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.story.controllers.interjection.BaseInterjection;
import com.amazon.edu.dialog.story.controllers.interjection.InterjectionDialog;
import com.amazon.edu.dialog.story.controllers.interjection.StoryInterjectionController;

public class StoryController
{
    private final static String TAG = "StoryController";

    private final CurrentStoryManager mCurrentStoryManager;
    private final StoryInterjectionController mStoryInterjectionController;

    private boolean mIsNoTapEnabled;
    private boolean mIsFontOverriden;

    public StoryController(CurrentStoryManager currentStoryManager, boolean retainInterjections, InterjectionDialog.InterjectionButtonCallback interjectionButtonCallback)
    {
        this.mCurrentStoryManager = currentStoryManager;
        this.mStoryInterjectionController = new StoryInterjectionController(currentStoryManager.getStoryInterjectionManager(), interjectionButtonCallback);

        // Clearing works on the same manager the interjection controller was just built on, so the
        // controller starts with an empty manager unless retention is requested.
        if (!retainInterjections)
        {
            currentStoryManager.getStoryInterjectionManager().clear();
        }
    }

    /**
     * Must run before tapOrScrollUpdated or isFontUpdated; until then both stored values are
     * false.
     */
    public void init(PersistentProfileSettingsModel profileSettings)
    {
        mIsNoTapEnabled = profileSettings.isNoTapEnabled();
        mIsFontOverriden = profileSettings.isFontOverrideEnabled();
    }

    public void showCurrentInterjections(Context context)
    {
        if(mStoryInterjectionController.hasCurrentInterjection())
        {
            mStoryInterjectionController.showCurrentInterjection(context);
        }
    }

    public void addInterjection(BaseInterjection interjection)
    {
        mStoryInterjectionController.addInterjection(interjection);
    }

    public void messageChanged(Context context, int messageNumber)
    {
        mStoryInterjectionController.nextMessage(context, messageNumber);
    }

    public void followMessageChanges(boolean doFollow)
    {
        mStoryInterjectionController.followMessageChanges(doFollow);
    }

    /**
     * Stores the new tap or scroll state
     *
     * @param isEnabled The new state of tap or scroll
     * @return true if the new state changed the original state
     */
    public boolean tapOrScrollUpdated(boolean isEnabled)
    {
        boolean changed = isEnabled != mIsNoTapEnabled;

        mIsNoTapEnabled = isEnabled;

        return changed;
    }

    /**
     * Same compare-and-store as tapOrScrollUpdated. With true stored, passing false returns true
     * and stores false, and passing false again returns false.
     */
    public boolean isFontUpdated(boolean isFontOverriden)
    {
        boolean changed = isFontOverriden != mIsFontOverriden;
        mIsFontOverriden = isFontOverriden;
        return changed;
    }
}
