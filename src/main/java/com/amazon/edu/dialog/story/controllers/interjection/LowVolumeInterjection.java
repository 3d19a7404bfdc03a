/*
 * Offers to raise a low volume, with a close button that reports false and a checkmark that
 * reports true through the interjection callback.
 */
package com.amazon.edu.dialog.story.controllers.interjection;

import com.amazon.edu.dialog.R;

/**
 * Asks the user whether to turn up a low volume.
 */
public class LowVolumeInterjection extends BaseInterjection {

    public LowVolumeInterjection() {
        super("Your volume is low. Turn it up?",
                InterjectionDialog.InterjectionType.LOW_VOLUME,
                new InterjectionDialog.ButtonContents(R.drawable.ico_close_2018, R.string.interjection_no_volume, false),
                new InterjectionDialog.ButtonContents(R.drawable.ico_checkmark, R.string.interjection_yes_volume, true));
    }

    @Override
    public boolean shouldShowDialog(int messageNumber, long timeFromLastAdvance) {
        // Matches only message index 0, the same test as FirstStoryInterjection. Because the
        // controller takes the first match, the order in which interjections were added decides
        // which one shows.
        return messageNumber == 0;
    }
}
