/*
 * Tests MessageView against a story fetched from a local replacement server. The class starts the
 * server once and points the API base-URL property at it. Before each test, story "s-dragon" is
 * loaded through the current-story manager, and the test waits for the download listener to fire.
 * Each test then binds a message into a view that has been measured and laid out, and checks the
 * text, the character name and side, the accessibility description and the typeface. It also
 * checks word splitting for definitions, long presses on a word and on the message, and the sizing
 * helper's height estimate. The last two tests check how theme customizations are applied, and
 * that a customization does not carry over to a later story of the same theme.
 */
package com.amazon.edu.dialog.story.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.state.StoryDownloadLifecycleListener;
import com.amazon.edu.dialog.databases.managers.CurrentStoryManager;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse;
import com.amazon.edu.dialog.story.MessageSizingHelper;
import com.amazon.edu.dialog.utils.DialogOnTouchListener;
import com.amazon.edu.dialog.utils.Theme;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.ReplacementServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A story message, as the reader shows it, for a story loaded from the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageViewTest {

    /**
     * This is static because one server serves every test in the class; startServer creates it and
     * stopServer stops it.
     */
    private static ReplacementServer sServer;

    private DialogApplication mApp;
    private Activity mActivity;
    private CurrentStoryManager mStory;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = ReplacementServer.start();
        // Sets the base-URL system property for the whole class. stopServer clears the property
        // before it stops the server.
        System.setProperty(AMZNApiInterface.BASE_URL_PROPERTY, sServer.httpUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(AMZNApiInterface.BASE_URL_PROPERTY);
        sServer.stop();
    }

    @Before
    public void loadStory() throws Exception {
        mApp = (DialogApplication) RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mStory = mApp.getUserManager().getCurrentStoryManager();
        // A one-element array is used so the anonymous listener can set a flag that this method
        // then reads; a local boolean could not be assigned from inside the inner class.
        final boolean[] loaded = new boolean[1];
        mStory.registerListener(new StoryDownloadLifecycleListener() {
            @Override
            public boolean storyDownloadSuccess(StoryDownloadRequestCode requestCode, Bundle args) {
                // Sets the flag and returns true in one expression.
                return loaded[0] = true;
            }

            @Override
            public boolean storyDownloadFailure(StoryDownloadRequestCode requestCode, StoryDownloadFailureCode failureCode, Bundle args) {
                // A failed download fails the test at once and includes the failure code in the
                // message.
                throw new AssertionError("story not loaded: " + failureCode);
            }
        });
        mStory.setCurrentStory(mActivity, "s-dragon", StoryDownloadLifecycleListener.StoryDownloadRequestCode.DOWNLOAD_STORY, null);
        // Polls at most 200 times with a 50 ms sleep each time, which is about 10 seconds in all.
        // Each round idles the main looper so callbacks posted there can run, and the loop stops
        // as soon as the flag is set.
        for (int i = 0; i < 200 && !loaded[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Reached after the loop; this fails the test if the polling ran out before the story
        // loaded.
        assertTrue(loaded[0]);
    }

    /** A message of the loaded story spoken by the same character, with the given text. */
    private AMZNStoryDetailResponse.Message message(int index, String text) {
        AMZNStoryDetailResponse.Message message = new AMZNStoryDetailResponse.Message();
        message.type = "text";
        // The name is copied from the story's message at index, so bind finds that message's
        // character and the new text appears to come from the same speaker.
        message.name = mStory.getCurrentStoryDetails().messages.get(index).name;
        message.text = text;
        return message;
    }

    private MessageView bind(AMZNStoryDetailResponse.Message message,
                             DialogOnTouchListener.StoryGestureDetectedListener listener) {
        AMZNStoryDetailResponse.AMZNStoryDetails details = mStory.getCurrentStoryDetails();
        AMZNStoryDetailResponse.AMZNCharacter character = null;
        // The loop keeps the last character whose name matches. If none matches, character stays
        // null when it is passed to bind.
        for (AMZNStoryDetailResponse.AMZNCharacter c : details.characters) {
            if (c.name.equals(message.name)) {
                character = c;
            }
        }
        Theme theme = mStory.getCurrentTheme();
        MessageView view = new MessageView(mActivity);
        view.setClickable(true);
        view.bind(theme, message, character, MessageView.ReadStatus.reading, listener, 0, null,
                details.avatarBubbleType, (int) theme.getFocusTextFontSize(), (int) theme.getHistoryTextFontSize());
        // The width is the smaller display dimension. The exact width and unspecified height let
        // the view choose its own height, and layout then applies it, so getLayout and getHeight
        // return real values in the tests.
        int width = Math.min(mActivity.getResources().getDisplayMetrics().widthPixels,
                mActivity.getResources().getDisplayMetrics().heightPixels);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
        return view;
    }

    @Test
    public void showsTheMessageInItsThemeFontOrTheDyslexicFont() {
        MessageView view = bind(mStory.getCurrentStoryDetails().messages.get(0), null);
        MessageTextView text = (MessageTextView) view.findViewById(R.id.message_text);
        assertEquals("Rosa, I smell pancakes!", text.getText().toString());
        assertEquals("Pip", ((android.widget.TextView) view.findViewById(R.id.character_name)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.character_left).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.character_right).getVisibility());
        // The description joins the character name, "says." and the message text.
        assertEquals("Pip says. Rosa, I smell pancakes!", view.findViewById(R.id.message_holder).getContentDescription());
        // the story's theme customization names the font: CCCheeseAndCrackers
        assertEquals("CCCheeseAndCrackersRegular.otf", mStory.getCurrentTheme().getFocusTextFontName());
        // The typeface must be the very instance the application returns for the theme's font
        // file, not just an equal one.
        assertSame(mApp.getCustomTypeface("fonts/CCCheeseAndCrackersRegular.otf"), text.getTypeface());
        assertEquals("Rosa,I,smell,pancakes", text.getDefinedWordsCsv());

        // The profile setting outlives this test, so the finally block turns it off again for the
        // tests that follow.
        mApp.getUserManager().getCurrentProfileManager().getCurrentProfileSettings().setIsFontOverrideEnabled(true);
        try {
            text = (MessageTextView) bind(mStory.getCurrentStoryDetails().messages.get(0), null)
                    .findViewById(R.id.message_text);
            // With the override on, the message uses the OpenDyslexic file instead of the theme's
            // CCCheeseAndCrackers font.
            assertSame(mApp.getCustomTypeface("fonts/" + Theme.fontNameToFileName("OpenDyslexic-Regular")), text.getTypeface());
        } finally {
            mApp.getUserManager().getCurrentProfileManager().getCurrentProfileSettings().setIsFontOverrideEnabled(false);
        }
    }

    @Test
    public void longPressOnAWordReportsTheWholeHyphenatedWord() {
        final List<String> selected = new ArrayList<>();
        MessageView view = bind(message(3, "A dragon-sized stack of pancakes."), new DialogOnTouchListener.StoryGestureDetectedListener() {
            @Override
            public void onWordSelected(String wordSelected) {
                selected.add(wordSelected);
            }
        });
        MessageTextView text = (MessageTextView) view.findViewById(R.id.message_text);
        assertEquals("A,dragon-sized,stack,of,pancakes", text.getDefinedWordsCsv());

        Layout layout = text.getLayout();
        // The offset points one character into "sized", so the touch lands on the part after the
        // hyphen.
        int offset = text.getText().toString().indexOf("sized") + 1;
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        // The y position is 2 pixels below the top of the line that holds the offset, so it falls
        // inside that line. Both coordinates add the view's total padding to the layout position.
        float y = text.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(offset)) + 2;
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The press is held for 300 ms of looper time before the up event, and the assertion below
        // counts that as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        text.onTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, x, y, 0));

        // Pressing on "sized" must report the whole "dragon-sized", and it must do so exactly
        // once.
        assertEquals(Arrays.asList("dragon-sized"), selected);
    }

    @Test
    public void aDashBetweenSpacesJoinsNoWords() {
        // A dash standing between spaces is dropped, a dash inside a word is kept, and the
        // trailing "?" is stripped.
        MessageView view = bind(message(3, "Wait - a dragon-sized stack?"), null);
        assertEquals("Wait,a,dragon-sized,stack", ((MessageTextView) view.findViewById(R.id.message_text)).getDefinedWordsCsv());
    }

    @Test
    public void longPressOnAMessageHandsOnTheEventOfThePress() {
        final List<MotionEvent> pressed = new ArrayList<>();
        MessageView view = bind(mStory.getCurrentStoryDetails().messages.get(0), new DialogOnTouchListener.StoryGestureDetectedListener() {
            @Override
            public void onLongTap(MotionEvent e) {
                pressed.add(e);
            }
        });
        View wrapper = view.findViewById(R.id.message_view_wrapper);
        // The touch listener is taken from the Robolectric shadow and called directly, without
        // dispatching through the view hierarchy.
        View.OnTouchListener touch = shadowOf(wrapper).getOnTouchListener();
        touch.onTouch(wrapper, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 20, 0));
        // No up event is sent; 1000 ms of looper time after the down event must trigger one long
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(1, pressed.size());
        // The listener gets an event with the same coordinates as the down event, 30 and 20.
        assertEquals(Arrays.asList(30f, 20f), Arrays.asList(pressed.get(0).getX(), pressed.get(0).getY()));
    }

    @Test
    public void sizingHelperExpectsTheRenderedHeightPlusItsFixedMargin() {
        String text = mStory.getCurrentStoryDetails().messages.get(1).text;
        // Repeating the text four times makes the message wrap to more than three lines.
        AMZNStoryDetailResponse.Message message = message(1, text + " " + text + " " + text + " " + text);
        MessageView view = bind(message, null);
        int rendered = view.findViewById(R.id.message_holder).getHeight();

        float expected = MessageSizingHelper.getExpectedMessageHeight(mActivity, mStory, message, MessageView.ReadStatus.reading);

        // several lines of text, taller than the avatar's minimum height
        assertTrue(((MessageTextView) view.findViewById(R.id.message_text)).getLineCount() > 3);
        // The estimate must equal the holder's rendered height plus 22.125, within 4 pixels of
        // tolerance.
        assertEquals(rendered + 22.125f, expected, 4f);
    }

    @Test
    public void tappingOrSwipingAWordWithNoListenerDoesNothing() {
        MessageTextView text = (MessageTextView) bind(mStory.getCurrentStoryDetails().messages.get(0), null)
                .findViewById(R.id.message_text);
        Layout layout = text.getLayout();
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(1);
        float y = text.getTotalPaddingTop() + layout.getLineTop(0) + 2;
        // a tap, a swipe down and a swipe up, each starting on the first word
        for (float upY : new float[] {y, y + 100, y - 100}) {
            // There are no assertions here; the test passes as long as none of these touches
            // throws while the listener is null.
            text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            text.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, upY, 0));
        }
    }

    @Test
    public void aCustomizationSetsTheBubbleTypeTextAlphaNarratorPaddingsAndNameColoring() {
        AMZNStoryDetailResponse.ThemeCustomization customization = new AMZNStoryDetailResponse.ThemeCustomization();
        customization.avatarBubbleType = "circle";
        customization.focusTextAlpha = "0.8";
        customization.additionalNarratorContentPaddingStart = "7";
        customization.additionalNarratorContentPaddingEnd = "9";
        customization.historyNameUsesDynamicColor = "false";
        customization.focusNameUsesDynamicColor = "false";

        // Customization values come in as strings and must be parsed: "circle" gives CIRCLE, "0.8"
        // gives 0.8f, and "7" and "9" give the padding amounts.
        Theme theme = Theme.applyCustomizations(Theme.paper, customization, false, 800);

        assertEquals(Theme.AvatarBubbleType.CIRCLE, theme.getAvatarBubbleType());
        assertEquals(0.8f, theme.getFocusTextAlpha(), 0);
        assertEquals(7, theme.getAdditionalNarratorContentPaddingStart(), 0);
        assertEquals(9, theme.getAdditionalNarratorContentPaddingEnd(), 0);
        assertFalse(theme.isHistoryNameUsesDynamicColor());
        assertFalse(theme.isFocusNameUsesDynamicColor());
    }

    @Test
    public void aStoryWithoutFontOrNameColorCustomizationsGetsTheThemesOwn() {
        AMZNStoryDetailResponse.ThemeCustomization customization = new AMZNStoryDetailResponse.ThemeCustomization();
        customization.focusTextFontName = "Viga-Regular";
        customization.historyNameFontSize = "30";
        customization.focusNameColor = "ff0000";
        // The theme returned here is discarded; this call only applies customizations to the
        // shared Theme.paper.
        Theme.applyCustomizations(Theme.paper, customization, false, 800);

        // a later story of the same theme
        Theme theme = Theme.applyCustomizations(Theme.paper, new AMZNStoryDetailResponse.ThemeCustomization(), false, 800);

        // An empty customization must give back paper's own font, name size 5 and black name
        // color. This shows that the font, size and color from the earlier call were not left on
        // the theme.
        assertEquals("roboto_slab_regular.ttf", theme.getFocusTextFontName());
        assertEquals(5, theme.getHistoryNameFontSize(), 0);
        assertEquals("000000", theme.getFocusNameColor());
    }
}
