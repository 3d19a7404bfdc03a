/*
 * Robolectric tests that drive the story reader, StoryDetailActivity, against a local replacement
 * server that serves three stories built from one JSON template. The server is started and stocked
 * once per class, and each test then subscribes and picks a fresh reader profile, so server-side
 * progress, glossary and favourites start empty for every test. Each test opens a story through
 * startReader or open, then acts on it with synthetic touches and clicks, and waits with settle
 * until views or server state reach the expected values. It checks what was saved by reading the
 * server's own API back through server(). Every reader built here is recorded in mStarted, so the
 * @After hook can take it through pause, stop and destroy.
 */
package com.amazon.edu.dialog.story;

import static com.amazon.edu.dialog.AppDriver.app;
import static com.amazon.edu.dialog.AppDriver.settle;
import static com.amazon.edu.dialog.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.edu.dialog.AppDriver;
import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.receiver.ScreenLockReceiver;
import com.amazon.edu.dialog.audio.TextToSpeechController;
import com.amazon.edu.dialog.databases.cache.UserStoryProgressCache;
import com.amazon.edu.dialog.main.MainActivity;
import com.amazon.edu.dialog.main.model.LoadingTooltip;
import com.amazon.edu.dialog.main.navigation.home.HomeFragment;
import com.amazon.edu.dialog.story.fragments.AccessibleDefinitionsFragment;
import com.amazon.edu.dialog.story.fragments.ReadStoryFragment;
import com.amazon.edu.dialog.story.views.MessageView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/** Reading a story in StoryDetailActivity, on stories this test puts in the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // real text layout, so that a word is found where it is drawn
public class ReaderJobsTest {

    /**
     * Story ids on the server. KITE is the plain four-message story. LOST is the same story with
     * its picture given as an absolute URL to a missing file, and is used for the failed-download
     * case. TALL is KITE with a fifth message added.
     */
    private static final String KITE = "t-kite";
    private static final String LOST = "t-lost";
    private static final String TALL = "t-tall";

    /**
     * Shared by every test and never reset between them, so any failure injected with failWith
     * must be undone before the test ends.
     */
    private static ReplacementServer sServer;

    /**
     * New for each test, so server queries keyed by it only see what the current test did.
     */
    private String mProfileId;
    /**
     * Every reader built by startReader, in start order. The end-panel test removes its reader
     * from this list itself after destroying it, so closeScreens does not destroy it a second
     * time.
     */
    private final List<ActivityController<?>> mStarted = new ArrayList<>();
    /**
     * Replaced by each startReader call. mMessages is looked up again after a restart, because the
     * restart brings a new reader fragment with a new list.
     */
    private StoryDetailActivity mReader;
    private RecyclerView mMessages;

    /** A story of the funny genre: two characters, a picture with its sound and a narrator's line without audio. */
    private static String story(String id, String picture) {
        // Plain string concatenation: the id and the picture path go unescaped into the JSON. The
        // picture becomes the IMAGE message's text. The last message has no name and an empty
        // pollyId, and its closing characters are the only place the text "\"\"}]}" appears, which
        // the TALL story relies on.
        return "{\"id\": \"" + id + "\", \"name\": \"The Kite and the Dragon\", \"authorName\": \"Ada Lind\","
                + " \"illustratorName\": \"Tom Reyes\", \"imageName\": \"/static/img/stories/kite.png\", \"seriesName\": \"\","
                + " \"genreId\": \"g-funny\", \"interests\": [\"animals\"], \"tags\": [\"wind\"], \"addedAt\": \"2017-05-01\","
                + " \"popularity\": 1, \"summary\": \"Pip flies a kite.\", \"themeId\": \"comicbook\", \"avatarBubbleType\": \"circle\","
                + " \"themeCustomizations\": {\"svgBaseUrl\": \"/static/img/themes/comic.svg\", \"focusTextColor\": \"222222\","
                + " \"focusTextFontName\": \"CCCheeseAndCrackers\", \"focusNameFontName\": \"CCHeroSandwichMeat\", \"hasBalloon\": \"false\"},"
                + " \"characters\": [{\"id\": \"c1\", \"name\": \"Pip\", \"avatar\": \"/static/img/characters/pip.png\", \"color\": \"e35d4f\", \"align\": \"L\"},"
                + " {\"id\": \"c2\", \"name\": \"Rosa\", \"avatar\": \"/static/img/characters/rosa.png\", \"color\": \"4f8be3\", \"align\": \"R\"}],"
                + " \"messages\": ["
                + " {\"type\": \"TEXT\", \"name\": \"Pip\", \"text\": \"A dragon flies my kite.\"},"
                + " {\"type\": \"TEXT\", \"name\": \"Rosa\", \"text\": \"Hold the string tight!\"},"
                + " {\"type\": \"IMAGE\", \"name\": \"Rosa\", \"text\": \"" + picture + "\", \"altText\": \"A red kite over the hills\","
                + " \"bgAudio\": \"/static/audio/sounds/wind.wav\"},"
                + " {\"type\": \"TEXT\", \"text\": \"The wind sang all afternoon.\", \"pollyId\": \"\"}]}";
    }

    /**
     * Runs once before any test: starts the server and adds the three stories that every test
     * reads.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started by AppDriver, which all helpers and tests then reach through
        // sServer.
        sServer = AppDriver.startServer();
        sServer.addStory(story(KITE, "/static/img/stories/kite-high.png"));
        // The picture URL is made absolute with the server's own base URL, so the download is
        // attempted against this server and fails on the missing file.
        sServer.addStory(story(LOST, sServer.httpUrl() + "/static/img/stories/no-such-picture.png"));
        // Replacing the unique tail closes the narrator's message and appends a fifth TEXT message
        // from Pip, giving TALL five messages instead of four.
        sServer.addStory(story(TALL, "/static/img/stories/dragon.png").replace("\"\"}]}",
                "\"\"}, {\"type\": \"TEXT\", \"name\": \"Pip\", \"text\": \"Up it goes!\", \"pollyId\": \"\"}]}"));
    }

    /**
     * Stops the shared server once every test in the class has run.
     */
    @AfterClass
    public static void stopServer() {
        AppDriver.stopServer(sServer);
    }

    /** A subscribed account with a new reader profile, chosen the way the profile chooser does. */
    @Before
    public void chooseNewProfile() throws Exception {
        // the audio goes on past its last speech mark (the server's marks: a word each 400 ms, five in a line)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Subscribes the account before a profile is created, so every test runs as a subscribed
        // reader.
        AppDriver.subscribe(null);
        mProfileId = AppDriver.createProfile("Ana", "7", "f");
        // A one-element array gives the anonymous callback a final reference whose contents it can
        // change, which the wait below then polls.
        final boolean[] chosen = new boolean[1];
        // Choosing the profile caches its story progress asynchronously. Only onProgressCached
        // sets the flag, so the wait ends only on success, never on the error callbacks.
        app().getUserManager().setCurrentProfile(mProfileId, new UserStoryProgressCache.StoryProgressCallback() {
            @Override public void onProgressCached() { chosen[0] = true; }
            @Override public void onError() { }
            @Override public void onNetworkError() { }
        });
        settle(() -> chosen[0]);
    }

    // ---- driving the reader

    /** Ends the readers this test started, so that their fragments leave the event bus. */
    @After
    public void closeScreens() {
        // Takes each started reader down in lifecycle order, so its fragments unregister before
        // the next test builds new ones.
        for (ActivityController<?> screen : mStarted) {
            screen.pause().stop().destroy();
        }
    }

    /** Starts the reader with the intent MainActivity.startReading builds. */
    private void startReader(String storyId) {
        // The story id travels under the STORY_ID extra, the key MainActivity.startReading uses.
        startReader(new Intent(app(), StoryDetailActivity.class).putExtra("STORY_ID", storyId));
    }

    private void startReader(Intent intent) {
        // setup() runs create, start, resume and makes the window visible, so the views below
        // already exist when they are looked up.
        ActivityController<StoryDetailActivity> screen = Robolectric.buildActivity(StoryDetailActivity.class, intent).setup();
        mStarted.add(screen);
        mReader = screen.get();
        // The message list is found once here. Helpers that read rows, counts and touches all work
        // through this field.
        mMessages = (RecyclerView) mReader.findViewById(R.id.story_message_recycler_view);
    }

    /** Starts the reader the home screen asked for. */
    private void followToReader(final MainActivity home) throws Exception {
        // Builds the reader from the intent that home itself started, rather than from one
        // assembled here.
        startReader(AppDriver.started(home, StoryDetailActivity.class));
    }

    /** Opens the story, waits for its first message and answers the first-story question with the given button. */
    private void open(String storyId, int soundButton) throws Exception {
        // Two children are the first message and the next-message row after it, which the first
        // test checks by their visibilities.
        startReader(storyId);
        settle(() -> mMessages.getVisibility() == View.VISIBLE && mMessages.getChildCount() == 2);
        // On a reader's first story a sound question is asked. The first button leaves read-along
        // off, and the second turns it on, as the read-along test checks with the switch.
        tapInterjection(soundButton);
        settle(() -> mReader.findViewById(R.id.tipsWrapper).getVisibility() == View.GONE);  // the curtain is up
    }

    private static void tapInterjection(int button) throws Exception {
        // Waits until a dialog is actually showing, because the question appears only after the
        // story has loaded.
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // performClick returns true only when the button has a click listener, so this assertion
        // also proves the button is wired.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(button).performClick());
        settle(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void touch(View view, int action, float x, float y, long downTime, long time) {
        // Built with meta state 0 and recycled right after dispatch, so the event must not be kept
        // by whatever handles it.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down and up at a point of the view, held for the given time. */
    private static void press(View view, float x, float y, int millis) throws Exception {
        // The up event takes its time from the clock after the wait, so the hold lasts at least
        // millis. The tests use 50 ms for a tap and 400 ms for a long press.
        final long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down, down);
        settle(() -> SystemClock.uptimeMillis() >= down + millis);
        touch(view, MotionEvent.ACTION_UP, x, y, down, SystemClock.uptimeMillis());
    }

    /**
     * Searches only the rows currently laid out, matching each by adapter position, because a
     * RecyclerView reuses its children.
     */
    private MessageView row(int position) {
        for (int i = 0; i < mMessages.getChildCount(); i++) {
            if (mMessages.getChildAdapterPosition(mMessages.getChildAt(i)) == position) {
                return (MessageView) mMessages.getChildAt(i);
            }
        }
        // Fails the test instead of returning null, so callers can chain straight onto the row.
        throw new AssertionError("message " + position + " is not on the screen");
    }

    /**
     * Counts the adapter's items, which includes the next-message row. Four messages and that row
     * make five, the count the end-panel test taps up to.
     */
    private int count() {
        return mMessages.getAdapter().getItemCount();
    }

    /**
     * Taps the screen below the messages, where the next one is coming, and waits for it to be laid out: until then
     * the rows are the ones before it, and the next tap would press the old next-message row that the layout replaces.
     */
    private void tapNext() throws Exception {
        // The press lands 2 px above the bottom edge of the last laid-out row, which is the
        // next-message row, so it stays inside that row.
        final int before = count();
        View last = mMessages.getChildAt(mMessages.getChildCount() - 1);
        press(mMessages, mMessages.getWidth() / 2f, last.getBottom() - 2, 50);
        // The wait also requires that no layout is pending, so the row found by the next call is
        // the new one, not the one being replaced.
        settle(() -> count() == before + 1 && !mMessages.isLayoutRequested());
    }

    private void swipeDown() {
        // A single down–move–up gesture: 150 px down after 40 ms, then 300 px in total after 80
        // ms. There is no wait here, so callers settle on the count themselves.
        long down = SystemClock.uptimeMillis();
        float x = mMessages.getWidth() / 2f;
        float y = mMessages.getHeight() / 3f;
        touch(mMessages, MotionEvent.ACTION_DOWN, x, y, down, down);
        touch(mMessages, MotionEvent.ACTION_MOVE, x, y + 150, down, down + 40);
        touch(mMessages, MotionEvent.ACTION_UP, x, y + 300, down, down + 80);
    }

    private TextView text(int position) {
        return (TextView) row(position).findViewById(R.id.message_text);
    }

    /** Taps (or presses for long) the given word of a message's text. */
    private void pressWord(int position, String word, int millis) throws Exception {
        // The offset is one character into the word, so the touch falls on the word rather than on
        // its boundary with the preceding space. For "dragon" in "A dragon flies my kite.",
        // indexOf gives 2 and the press lands on character 3, the r. The word must appear in the
        // text.
        TextView text = text(position);
        Layout layout = text.getLayout();
        int offset = text.getText().toString().indexOf(word) + 1;
        int line = layout.getLineForOffset(offset);
        // x adds the text view's left padding to the character's horizontal position. y is the
        // vertical middle of the character's line, below the top padding.
        press(text, text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset),
                text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f, millis);
    }

    private void openMenu() throws Exception {
        // Waits for the loading curtain to be gone before clicking the menu button.
        settle(() -> mReader.findViewById(R.id.tipsWrapper).getVisibility() == View.GONE);  // the curtain is up
        assertTrue(mReader.findViewById(R.id.progressMenu).performClick());
        // isShown needs the panel and all of its parents to be visible, not just the panel itself.
        settle(() -> mReader.findViewById(R.id.storyInfoWrapper).isShown());
    }

    private static long progressOf(JsonObject answer) {
        // The server stores progress as a number that may have a fraction, so it is rounded. For
        // example, 5 of 6 steps is 83.3, which rounds to 83 in the tall-picture test.
        return Math.round(answer.getAsJsonObject("progress").get("progress").getAsDouble());
    }

    /** What the server holds, read back through its API. */
    private static JsonObject server(String pathAndQuery) {
        // A plain HTTP GET of the server's API. The stream is closed by try-with-resources, and
        // only the "data" member of the reply is returned.
        try (InputStreamReader in = new InputStreamReader(new URL(sServer.httpUrl() + pathAndQuery).openStream(),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
        } catch (IOException e) {
            // Rethrown unchecked so that wait conditions and other lambdas can call server()
            // without handling a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The current profile's progress for one story. progressOf reads the percentage from it, and
     * the end-panel test reads its completed flag.
     */
    private JsonObject storyProgress(String storyId) {
        return server("/v2/profile/progress?profileId=" + mProfileId + "&storyId=" + storyId);
    }

    private static DataSource playing(Object audioController) {
        // Reads the audio controller's private player by reflection. The shadow's data source
        // stays null until a source is set, which the read-along-off test asserts.
        Object player = ReflectionHelpers.getField(audioController, "mediaPlayer");
        return shadowOf((android.media.MediaPlayer) player).getDataSource();
    }

    /** The part of a message's text drawn in the read-along highlight colour, if any. */
    private static String highlighted(TextView text) {
        // Plain, unstyled text can carry no highlight, so it returns null.
        if (!(text.getText() instanceof Spanned)) {
            return null;
        }
        Spanned shown = (Spanned) text.getText();
        // Returns the text under the first span drawn in that colour, or null once the word has
        // gone back to its normal colour.
        for (ForegroundColorSpan span : shown.getSpans(0, shown.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == 0xFF007AFF) {
                return shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString();
            }
        }
        return null;
    }

    /** The device's speech engine, ready. */
    private static TextToSpeech speechEngine() {
        // The controller is marked ready only if it is not already, by firing the success callback
        // recorded on the last TextToSpeech the shadow saw, so the callback is not delivered
        // twice.
        TextToSpeechController controller = TextToSpeechController.getInstance();
        if (!controller.isInitialized()) {
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        // The engine is taken from the controller's private field, so the tests can query its
        // shadow for the text it spoke last.
        return ReflectionHelpers.getField(controller, "mTextToSpeech");
    }

    /**
     * Runs the looper until the condition holds, the clock moving on slowly: the player's speech-mark observer polls
     * the position every 100 ms of real time, and must see each word even on a busy machine.
     */
    private static void whileWordsPlay(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the main looper clock 5 ms and sleeps 20 ms of real time, for at most
        // 2000 rounds. That bounds the wait at about 10 s of looper time and 40 s of real time.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(20);
        }
        // Asserts again after the loop, so running out of rounds fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    private static AudioManager volume() {
        // The stream volume is shared by all tests that change it, so those tests set it
        // explicitly.
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The local copy's path is the files directory plus the URL's last two segments joined by a
     * dash. For example, ".../audio/polly/t-kite-1.wav" becomes "files/polly-t-kite-1.wav", and
     * ".../sounds/wind.wav" becomes "files/sounds-wind.wav".
     */
    private String downloaded(String url) {
        String[] parts = url.split("/");
        return app().getFilesDir().getPath() + "/" + parts[parts.length - 2] + "-" + parts[parts.length - 1];
    }

    // ---- the jobs

    @Test
    public void openingAStoryShowsTheLoadingScreenThenTheThemedMessages() throws Exception {
        startReader(KITE);
        // The read fragment is shown before the messages, so the loading curtain can be checked
        // while the list is still invisible.
        settle(() -> shown(mReader) instanceof ReadStoryFragment);
        final ProgressBar percent = (ProgressBar) mReader.findViewById(R.id.storyLoadingProgress);
        List<String> tips = new ArrayList<>();
        // The tip shown must be one of the default tooltips, whichever one was picked.
        for (LoadingTooltip tip : LoadingTooltip.DEFAULT_TOOLTIPS) {
            tips.add(tip.getText());
        }
        assertTrue(tips.contains(((TextView) mReader.findViewById(R.id.tipsText)).getText().toString()));
        assertTrue(mReader.findViewById(R.id.tipsWrapper).isShown());
        assertEquals(View.INVISIBLE, mMessages.getVisibility());

        final List<Integer> seen = new ArrayList<>();
        // The progress bar is sampled on every poll of the wait, so any value it passes through
        // while downloading is recorded.
        settle(() -> {
            seen.add(percent.getProgress());
            return mMessages.getVisibility() == View.VISIBLE && mMessages.getChildCount() == 2;
        });
        // At least one sample must lie strictly between 0 and 100, which shows the bar moved
        // during the download rather than jumping from empty to full.
        assertTrue("download percentage shown: " + seen, seen.stream().anyMatch(p -> p > 0 && p < 100));
        settle(() -> mReader.findViewById(R.id.tipsWrapper).getVisibility() == View.GONE);

        TextView name = (TextView) row(0).findViewById(R.id.character_name);
        assertEquals("Pip", name.getText().toString());
        assertEquals("A dragon flies my kite.", text(0).getText().toString());
        // Spans covering character 2, the d of "dragon". The last of them must carry the theme's
        // focusTextColor, 222222, with full alpha.
        ForegroundColorSpan[] colours = ((Spanned) text(0).getText()).getSpans(2, 3, ForegroundColorSpan.class);
        assertEquals(0xFF222222, colours[colours.length - 1].getForegroundColor());
        // The typeface comes from the theme's focusTextFontName, loaded from the file with
        // "Regular.otf" added to that name.
        assertEquals(app().getCustomTypeface("fonts/CCCheeseAndCrackersRegular.otf"), text(0).getTypeface());
        // Row 1 is the next-message row: its message holder is hidden and only the circle that
        // invites the next tap is visible.
        assertEquals(View.GONE, row(1).findViewById(R.id.message_holder).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.next_message_circle).getVisibility());
    }

    @Test
    public void tapsAddMessagesSwipesTakeThemBackAndTheServerKeepsTheProgress() throws Exception {
        // The first button leaves read-along off, so no audio is started during these steps.
        open(KITE, R.id.interjection_first_button);
        tapNext();
        assertEquals(3, count());
        assertEquals("Hold the string tight!", text(1).getText().toString());
        // Once a newer message is shown, the earlier one is drawn at half opacity.
        assertEquals(0.5f, row(0).findViewById(R.id.message_view_wrapper).getAlpha(), 0.01f);
        // The expected percentages match count() divided by the number of messages plus one: 3 of
        // 5 gives 60, and after the swipe 2 of 5 gives 40.
        settle(() -> mReader.findViewById(R.id.accessible_menu_toggle).getContentDescription().toString().contains("60 percent"));
        settle(() -> progressOf(storyProgress(KITE)) == 60);

        // A swipe down takes the last message back, and the server's progress follows the smaller
        // count.
        swipeDown();
        settle(() -> count() == 2);
        settle(() -> progressOf(storyProgress(KITE)) == 40);

        // the screen reader's helpers next to the messages do the same
        assertTrue(mReader.findViewById(R.id.accessibility_next_message_helper).performClick());
        // The helpers change the count inside the click itself, so these assertions need no wait.
        assertEquals(3, count());
        assertTrue(mReader.findViewById(R.id.accessibility_prev_message_helper).performClick());
        assertEquals(2, count());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void theLineAfterATallPictureIsOnTheScreenWithItsProgress() throws Exception {
        // The qualifier gives a wide landscape screen, where the picture row is tall relative to
        // the screen height.
        open(TALL, R.id.interjection_first_button);
        tapNext();
        tapNext();
        final ImageView picture = (ImageView) row(2).findViewById(R.id.message_image);
        // The picture loads asynchronously, so the wait lets it arrive before the next tap.
        settle(() -> picture.getDrawable() != null);
        tapNext();
        // Waits a second of clock time for the picture row to be bound again, then checks it still
        // holds a drawable.
        final long shown = SystemClock.uptimeMillis() + 1000;  // the picture's row bound again, faded
        settle(() -> SystemClock.uptimeMillis() > shown);
        assertTrue(((ImageView) row(2).findViewById(R.id.message_image)).getDrawable() != null);
        // The next-message row, row 4, must end within the list, so it is fully on screen below
        // the picture.
        assertTrue(row(4).getBottom() <= mMessages.getHeight());
        assertTrue(row(4).findViewById(R.id.next_message_circle).isShown());
        // Five items out of five messages plus one gives 5/6, which rounds to 83.
        settle(() -> progressOf(storyProgress(TALL)) == 83);
    }

    @Test
    public void scrollModeShowsEveryMessageForScrolling() throws Exception {
        open(KITE, R.id.interjection_first_button);
        openMenu();
        // The switch changes the profile setting and the list within the click, so the assertions
        // that follow need no wait.
        mReader.findViewById(R.id.scrollModeSwitch).performClick();
        assertTrue(app().getUserManager().getCurrentProfileManager().getCurrentProfileSettings().isNoTapEnabled());
        // In scroll mode every message is in the adapter at once, and the list scrolls instead of
        // advancing on taps.
        assertEquals(5, count());
        assertTrue(mMessages.getLayoutManager().canScrollVertically());
        // The screen reader's next-message helper is hidden, since there are no taps to advance.
        assertEquals(View.GONE, mReader.findViewById(R.id.accessibility_next_message_helper).getVisibility());
        settle(() -> mMessages.getChildCount() > 2);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.message_holder).getVisibility());
    }

    @Test
    public void readAlongPlaysEachMessageWithItsWordsHighlighted() throws Exception {
        // Set above zero before reading starts. The low-volume test shows that a fresh stream
        // starts at 0.
        volume().setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        startReader(KITE);
        // This waits for the dialog rather than for two rows, because the dialog's text is checked
        // before it is answered.
        settle(() -> mMessages.getVisibility() == View.VISIBLE && ShadowDialog.getLatestDialog() != null);
        // a reader's first story asks whether to read it aloud
        assertEquals("Would you like story sound on?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.interjection_text)).getText().toString());
        // The second button turns read-along on, and its switch in the menu is checked at once.
        tapInterjection(R.id.interjection_second_button);
        assertTrue(((Checkable) mReader.findViewById(R.id.readAlongSwitch)).isChecked());
        String pollyUrl = sServer.httpUrl() + "/static/audio/polly/" + KITE + "-1.wav";
        // The first line's audio is played from its downloaded copy, whose name downloaded()
        // derives from the server URL.
        assertEquals(DataSource.toDataSource(downloaded(pollyUrl)), playing(app().getPollyAudioController()));
        // the words light up one after another as the speech marks say, and go back once the message is read
        final List<String> lit = new ArrayList<>();
        // Collects each distinct word as it lights up. The wait ends once more than one word has
        // lit and none is lit now.
        whileWordsPlay(() -> {
            String word = highlighted(text(0));
            if (word != null && !lit.contains(word)) {
                lit.add(word);
            }
            return lit.size() > 1 && word == null;
        });
        // Joined with spaces, the lit words must appear in the sentence as a run, which shows they
        // lit in order with none skipped.
        assertTrue(lit.toString(), "A dragon flies my kite.".contains(String.join(" ", lit)));

        tapNext();
        // The first tap shows Rosa's line. The second shows the picture, whose background sound
        // starts only once its row is bound.
        tapNext();  // the picture, with its sound, once its row is bound
        settle(() -> playing(app().getSimpleAudioController()) != null);
        assertEquals(DataSource.toDataSource(downloaded(sServer.httpUrl() + "/static/audio/sounds/wind.wav")),
                playing(app().getSimpleAudioController()));
        // The engine is fetched and marked ready before the tap, so its shadow is already in place
        // when the narrator's line is spoken.
        TextToSpeech speech = speechEngine();
        tapNext();  // the narrator's line has no audio: the device's speech engine says it
        assertEquals("The wind sang all afternoon.", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void switchingReadAlongOnWithTheVolumeLowOffersToTurnItUp() throws Exception {
        // Fails unless the stream starts silent, which is what makes the read-along switch ask
        // about the volume.
        assertEquals(0, volume().getStreamVolume(AudioManager.STREAM_MUSIC));
        open(KITE, R.id.interjection_first_button);
        openMenu();
        mReader.findViewById(R.id.readAlongSwitch).performClick();
        settle(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your volume is low. Turn it up?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.interjection_text)).getText().toString());
        tapInterjection(R.id.interjection_second_button);
        // The volume is raised to half of the maximum, using integer division.
        assertEquals(volume().getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, volume().getStreamVolume(AudioManager.STREAM_MUSIC));
        // The volume answer also leaves read-along on in the profile settings.
        assertTrue(app().getUserManager().getCurrentProfileManager().getCurrentProfileSettings().getIsReadAlong());
    }

    @Test
    public void withReadAlongOffNothingIsPlayed() throws Exception {
        volume().setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        // The first button answers the sound question with read-along off.
        open(KITE, R.id.interjection_first_button);
        tapNext();
        tapNext();
        // Even after reaching the picture, which has its own background sound, neither controller
        // has a source.
        assertEquals(null, playing(app().getPollyAudioController()));
        assertEquals(null, playing(app().getSimpleAudioController()));
    }

    @Test
    public void tappingAWordSaysItAndAPressShowsItsDefinitionAndSavesIt() throws Exception {
        open(KITE, R.id.interjection_first_button);
        // A short press plays the word's audio straight from the server URL, not from a downloaded
        // copy.
        pressWord(0, "dragon", 50);
        settle(() -> playing(app().getPollyAudioController()) != null);
        assertEquals(DataSource.toDataSource(sServer.httpUrl() + "/static/audio/words/dragon.wav"),
                playing(app().getPollyAudioController()));

        // A press held for 400 ms opens the definition dialog. The wait requires that its list has
        // at least one row.
        pressWord(0, "dragon", 400);
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view) != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view)).getChildCount() > 0);
        Dialog definition = ShadowDialog.getLatestDialog();
        assertEquals("dragon", ((TextView) definition.findViewById(R.id.word)).getText().toString());
        // The glossary is keyed by story id and holds the words saved from that story, here just
        // "dragon".
        settle(() -> server("/v2/profile/glossary?profileId=" + mProfileId).getAsJsonObject("glossary").has(KITE));
        assertEquals("[\"dragon\"]",
                server("/v2/profile/glossary?profileId=" + mProfileId).getAsJsonObject("glossary").get(KITE).toString());
    }

    @Test
    public void aWordWithNoDefinitionSaysSoAndIsStillSaved() throws Exception {
        open(KITE, R.id.interjection_first_button);
        // The word "kite" is long-pressed to open its definition.
        pressWord(0, "kite", 400);
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view) != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view)).getChildCount() > 0);
        Dialog definition = ShadowDialog.getLatestDialog();
        assertTrue(definition.isShowing());
        // The first row of the list shows the no-definition message in place of a meaning.
        assertEquals(mReader.getString(R.string.glossary_no_definition),
                ((TextView) ((RecyclerView) definition.findViewById(R.id.recycler_view)).getChildAt(0)).getText().toString());
        // The word is saved to the glossary even though it has no definition.
        settle(() -> server("/v2/profile/glossary?profileId=" + mProfileId).toString().contains("kite"));
    }

    @Test
    public void aWordWhoseAudioAndDefinitionTheServerFailsIsSaidByTheDeviceAndItsDefinitionCloses() throws Exception {
        open(KITE, R.id.interjection_first_button);
        // The engine is readied before the presses, so the fallback speech is recorded by its
        // shadow.
        TextToSpeech speech = speechEngine();
        // The server answers both definition paths with status 500 until the finally block runs.
        sServer.failWith("GET /v2/definition/audio", 500);
        sServer.failWith("GET /v2/definition", 500);
        try {
            pressWord(0, "dragon", 50);
            // With the word's audio failing, the device's speech engine says the word instead.
            settle(() -> "dragon".equals(shadowOf(speech).getLastSpokenText()));
            pressWord(0, "dragon", 400);
            // The definition dialog was created (its word view exists) but is no longer showing
            // once the failed lookup has been handled.
            settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.word) != null && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Runs failWith again with 0 for both paths even when a wait above fails, because the
            // server is shared by every later test.
            sServer.failWith("GET /v2/definition/audio", 0);
            sServer.failWith("GET /v2/definition", 0);
        }
    }

    @Test
    public void withAScreenReaderAMessagesWordsOpenInAListToDefine() throws Exception {
        // A spoken-feedback service that is both installed and enabled counts as a running screen
        // reader for the accessibility manager.
        AccessibilityServiceInfo screenReader = new AccessibilityServiceInfo();
        screenReader.setComponentName(new ComponentName("com.example.screenreader", "com.example.screenreader.Service"));
        screenReader.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        ShadowAccessibilityManager accessibility = shadowOf((AccessibilityManager) app().getSystemService(Context.ACCESSIBILITY_SERVICE));
        accessibility.setInstalledAccessibilityServiceList(Collections.singletonList(screenReader));
        accessibility.setEnabledAccessibilityServiceList(Collections.singletonList(screenReader));

        open(KITE, R.id.interjection_first_button);
        // With a screen reader on, a click on a message's text opens the list of its words instead
        // of reading the text aloud.
        assertTrue(text(0).performClick());
        settle(() -> shown(mReader) instanceof AccessibleDefinitionsFragment);
        final ListView words = (ListView) mReader.findViewById(R.id.list_view);
        // "A dragon flies my kite." has five words, one list row each, and "dragon" is at position
        // 1.
        settle(() -> words.getChildCount() == 5);
        assertEquals("dragon", words.getItemAtPosition(1));
        assertTrue(words.performItemClick(words.getChildAt(1), 1, 1));
        settle(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.word) != null);
        assertEquals("dragon", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.word)).getText().toString());
        settle(() -> server("/v2/profile/glossary?profileId=" + mProfileId).toString().contains("dragon"));

        // Back leaves the word list and returns to the story.
        mReader.onBackPressed();
        settle(() -> shown(mReader) instanceof ReadStoryFragment);
    }

    @Test
    public void tappingAPictureShowsItZoomed() throws Exception {
        open(KITE, R.id.interjection_first_button);
        tapNext();
        tapNext();
        final ImageView picture = (ImageView) row(2).findViewById(R.id.message_image);
        settle(() -> picture.getDrawable() != null);
        View bubble = row(2).findViewById(R.id.message_view_wrapper);
        // A short press in the middle of the picture's bubble opens the zoomed copy.
        press(bubble, bubble.getWidth() / 2f, bubble.getHeight() / 2f, 50);
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.expanded_image) != null);
        Dialog zoomed = ShadowDialog.getLatestDialog();
        assertTrue(zoomed.isShowing());
        assertTrue(((ImageView) zoomed.findViewById(R.id.expanded_image)).getDrawable() != null);
        // Clicking the zoomed picture closes its dialog within the click itself.
        assertTrue(zoomed.findViewById(R.id.expanded_image).performClick());
        assertFalse(zoomed.isShowing());
    }

    @Test
    public void storyMenuFavouritesRestartsAndExits() throws Exception {
        open(KITE, R.id.interjection_first_button);
        // One tap first, so the restart below has progress to undo.
        tapNext();
        openMenu();
        assertEquals("The Kite and the Dragon", ((TextView) mReader.findViewById(R.id.storyInfoWrapper).findViewById(R.id.title)).getText().toString());
        View favourite = mReader.findViewById(R.id.favoriteButton);
        // The favourite button's content description changes within the click, while the server is
        // updated asynchronously.
        assertTrue(favourite.performClick());
        assertEquals("Remove from favorite stories.", favourite.getContentDescription());
        settle(() -> server("/v2/profile/favorites?profileId=" + mProfileId).toString().contains(KITE));
        // Waits a second of clock time for the heart's animation frames before the second click.
        final long animated = SystemClock.uptimeMillis() + 1000;  // the heart's frames
        settle(() -> SystemClock.uptimeMillis() > animated);
        assertTrue(favourite.performClick());
        assertEquals("Add to favorite stories.", favourite.getContentDescription());
        settle(() -> !server("/v2/profile/favorites?profileId=" + mProfileId).toString().contains(KITE));

        // A restart replaces the reader fragment, so each poll of the wait looks up the message
        // list again.
        assertTrue(mReader.findViewById(R.id.restartButton).performClick());
        settle(() -> {
            mMessages = (RecyclerView) mReader.findViewById(R.id.story_message_recycler_view);  // a new reader fragment
            return mMessages.getAdapter() != null && mMessages.getChildCount() == 2;
        });
        assertEquals("A dragon flies my kite.", text(0).getText().toString());
        // Restarting brings the story back to its first message: 2 of 5 items, or 40.
        settle(() -> progressOf(storyProgress(KITE)) == 40);

        openMenu();
        assertTrue(mReader.findViewById(R.id.exitButton).performClick());
        // Leaving from the menu finishes the reader with RESULT_OK.
        assertTrue(mReader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mReader).getResultCode());
    }

    /**
     * Home opening a story itself, as it does for a story named in its intent (a notification's), and the reader
     * it asked for. (Home's other way, a tap on a shelf, ends in home recreating itself on the result, which
     * Robolectric cannot do while the reader's endless animations hold the next frame.)
     */
    private ActivityController<MainActivity> homeOpening(String storyId) throws Exception {
        // The INTENT_STORY_ID extra makes home open the story itself. Home is not added to
        // mStarted, so the @After hook does not destroy it.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("INTENT_STORY_ID", storyId);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        followToReader(home.get());
        return home;
    }

    @Test
    public void theLastMessageShowsTheEndPanelAndFinishingResetsTheProgressAtHome() throws Exception {
        // Home started the reader, so the reader is the only entry in mStarted.
        ActivityController<MainActivity> home = homeOpening(KITE);
        settle(() -> mMessages.getVisibility() == View.VISIBLE && mMessages.getChildCount() == 2);
        tapInterjection(R.id.interjection_first_button);
        // Taps until all four messages and the next-message row are in the list.
        while (count() < 5) {
            tapNext();
        }
        settle(() -> progressOf(storyProgress(KITE)) == 100);
        // A press just above the bottom of the list, after the last message, opens the end panel.
        press(mMessages, mMessages.getWidth() / 2f, mMessages.getHeight() - 5, 50);

        settle(() -> mReader.findViewById(R.id.shelf_recycler_view).isShown());
        assertEquals(View.VISIBLE, mReader.findViewById(R.id.backButtonWrapper).getVisibility());
        assertEquals(View.GONE, mReader.findViewById(R.id.switchesWrapper).getVisibility());
        final ViewGroup cover = (ViewGroup) mReader.findViewById(R.id.storyCoverWrapper);
        // Waits for the checkmark and for more than two children in the cover, the extra ones
        // being the sparkles.
        settle(() -> mReader.findViewById(R.id.storyCheckmark).isShown() && cover.getChildCount() > 2);  // sparkles
        // "You may like": the server's similar stories
        final RecyclerView shelf = (RecyclerView) mReader.findViewById(R.id.shelf_recycler_view);
        settle(() -> shelf.getChildCount() > 0 && shelf.getChildAt(0).findViewById(R.id.story_title) != null);
        assertEquals(mReader.getString(R.string.search_you_may_like),
                ((TextView) shelf.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The first story on the shelf must be the first similar story the server lists for this
        // story and profile.
        String firstSimilar = server("/v2/story/similar?storyId=" + KITE + "&profileId=" + mProfileId)
                .getAsJsonArray("stories").get(0).getAsJsonObject().get("name").getAsString();
        assertEquals(firstSimilar, ((TextView) shelf.getChildAt(0).findViewById(R.id.story_title)).getText().toString());
        // The server records the story as completed.
        assertTrue(storyProgress(KITE).getAsJsonObject("progress").get("completed").getAsBoolean());

        assertTrue(mReader.findViewById(R.id.exitButton).performClick());
        assertTrue(mReader.isFinishing());
        // Finishing the story returns STORY_FINISHED, which differs from RESULT_OK returned by
        // exiting from the menu.
        assertEquals(StoryDetailActivity.STORY_FINISHED, shadowOf(mReader).getResultCode());
        // the reader ends; home, which opened with the story, shows itself again with the progress reset
        mStarted.remove(0).pause().stop().destroy();
        // Robolectric keeps one registration of a receiver for all contexts: the reader's unregistering dropped home's
        home.get().registerReceiver(ScreenLockReceiver.getInstance(), ScreenLockReceiver.INTENT_FILTER);
        AppDriver.allowRecreate();
        // Delivers the reader's result to home as if the reader had returned it.
        shadowOf(home.get()).receiveResult(mReader.getIntent(), StoryDetailActivity.STORY_FINISHED, null);
        // Runs the main looper's pending work so that home can act on the result.
        shadowOf(Looper.getMainLooper()).idle();
        // Home's handling of a finished story resets its progress on the server to 0.
        settle(() -> progressOf(storyProgress(KITE)) == 0);
        assertTrue(AppDriver.shown(home.get()) instanceof HomeFragment);
    }

    @Test
    public void aStoryThatFailsToDownloadReturnsAnErrorAndHomeSaysSo() throws Exception {
        // The LOST story's picture cannot be downloaded, so the reader finishes itself.
        MainActivity home = homeOpening(LOST).get();
        settle(mReader::isFinishing);
        assertEquals(StoryDetailActivity.STORY_ACTIVITY_ERROR, shadowOf(mReader).getResultCode());
        // Passes the error result to home, which answers with a toast carrying its read-story
        // error message.
        shadowOf(home).receiveResult(mReader.getIntent(), StoryDetailActivity.STORY_ACTIVITY_ERROR, null);
        assertEquals(home.getString(R.string.read_story_error), ShadowToast.getTextOfLatestToast());
    }
}
