package com.amazon.edu.dialog.story.controllers.interjection;

import com.amazon.edu.dialog.R;

/**
 * Shows when a story is first opened.  Asks if the user would like story audio.
 */
public class FirstStoryInterjection extends BaseInterjection {

    public FirstStoryInterjection() {
        // The second button is activated, so tapping it reports action true, meaning sound on.
        super("Would you like story sound on?",
                InterjectionDialog.InterjectionType.TURN_ON_READ_TO_ME,
                new InterjectionDialog.ButtonContents(R.drawable.ico_sound_off, R.string.interjection_demo_read_on_own, false),
                new InterjectionDialog.ButtonContents(R.drawable.ico_sound_on, R.string.speak_mode, true));
    }

    @Override
    public boolean shouldShowDialog(int messageNumber, long timeFromLastAdvance) {
        // Fires only for message index 0. The controller passes only increasing indices, so this
        // shows at most once per controller.
        return messageNumber == 0;
    }
}
