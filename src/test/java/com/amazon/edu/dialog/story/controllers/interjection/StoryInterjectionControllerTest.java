package com.amazon.edu.dialog.story.controllers.interjection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.databases.managers.StoryInterjectionManager;
import com.amazon.edu.dialog.widgets.EmberTypeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryInterjectionControllerTest {

    @Test
    public void firstStoryInterjectionAsksOnceOnTheFirstMessageAndReportsTheAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (EmberTypeface typeface : EmberTypeface.values()) {
            typeface.init(activity);
        }
        final List<String> calls = new ArrayList<>();
        StoryInterjectionController controller = new StoryInterjectionController(
                new StoryInterjectionManager(activity), new InterjectionDialog.InterjectionButtonCallback() {
            @Override
            public void interjectionWillShow(InterjectionDialog.InterjectionType type) {
                calls.add("show " + type);
            }

            @Override
            public void interjectionButtonTapped(InterjectionDialog.InterjectionType type, boolean action) {
                calls.add("tap " + type + " " + action);
            }
        });
        controller.addInterjection(new FirstStoryInterjection());

        controller.nextMessage(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View readToMe = dialog.findViewById(R.id.interjection_second_button);
        assertEquals(activity.getString(R.string.speak_mode), readToMe.getContentDescription());
        readToMe.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertFalse(controller.hasCurrentInterjection());
        assertEquals("[show TURN_ON_READ_TO_ME, tap TURN_ON_READ_TO_ME true]", calls.toString());

        // later messages do not ask again
        controller.nextMessage(activity, 1);
        assertEquals(2, calls.size());
    }
}
