/*
 * Drives the main screen end to end under Robolectric. Each test subscribes, creates a profile and
 * can seed that profile's favourites, reading progress or glossary on the shared server through
 * the app's own API client, before it picks the profile and lands on home. Helpers then find
 * shelves, books, hero pages and dialogs by scrolling the RecyclerViews and ViewPager and reading
 * their TextViews, and settle conditions wait for asynchronous loading. One server lives in a
 * static field for the whole class, so tests that make it fail, stop it or add a story put it back
 * in a finally block.
 */
package com.amazon.edu.dialog.main;

import static com.amazon.edu.dialog.AppDriver.app;
import static com.amazon.edu.dialog.AppDriver.click;
import static com.amazon.edu.dialog.AppDriver.follow;
import static com.amazon.edu.dialog.AppDriver.settle;
import static com.amazon.edu.dialog.AppDriver.shown;
import static com.amazon.edu.dialog.AppDriver.started;
import static com.amazon.edu.dialog.AppDriver.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.edu.dialog.AppDriver;
import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.audio.TextToSpeechController;
import com.amazon.edu.dialog.base.BaseActivity;
import com.amazon.edu.dialog.glossary.GlossaryFragment;
import com.amazon.edu.dialog.main.navigation.collection.CollectionFragment;
import com.amazon.edu.dialog.main.navigation.home.HomeFragment;
import com.amazon.edu.dialog.main.navigation.search.SearchStoriesFragment;
import com.amazon.edu.dialog.main.views.CollectionBookView;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.profiles.ProfilesActivity;
import com.amazon.edu.dialog.profiles.fragments.ChooseProfileFragment;
import com.amazon.edu.dialog.story.StoryDetailActivity;
import com.amazon.edu.dialog.story.fragments.ReadStoryFragment;
import com.amazon.edu.dialog.story.models.StoryModelHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import server.ReplacementServer;

/** Home and browsing, the way a reader with a chosen profile uses them, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainJobsTest {

    /**
     * Shared by every test and by the helpers that read cover images, audio URLs and the content
     * API from it; tests that stop the server assign a fresh one here, so no code should keep an
     * older reference.
     */
    private static ReplacementServer sServer;

    /**
     * Runs once before any test, so all tests in the class use the same server until one of them
     * replaces it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppDriver.startServer();
    }

    /**
     * Stops whatever instance sServer holds at the end, which is the replacement if a test
     * restarted the server.
     */
    @AfterClass
    public static void stopServer() {
        AppDriver.stopServer(sServer);
    }

    /**
     * Seeding step that home() runs after the profile exists but before the profiles screen opens,
     * so home's first load already sees the data; profileId is the id of the newly created
     * profile.
     */
    private interface ServerData {
        void put(AMZNApiInterface api, String profileId) throws Exception;
    }

    /**
     * Runs the call synchronously and unwraps the response envelope. The assertNull fails, using
     * the server's error text as its message, whenever the body carries an error, so a seeding
     * request the server rejects stops the test here rather than showing up later as a missing
     * shelf.
     */
    private static <T> T data(Call<AMZNResponse<T>> call) throws Exception {
        AMZNResponse<T> body = call.execute().body();
        assertNull(body.error == null ? null : body.error.error, body.error);
        return body.data;
    }

    /**
     * Builds a new client on the application for every use, with a lambda that always gives the
     * same string as its second argument.
     */
    private static AMZNApiInterface api() {
        return new AMZNApiInterface(app(), () -> "token");
    }

    /**
     * Reads the profile that is current in the app, not the one home() created, so it matches that
     * profile only after the profile has been picked; the avatar test expects an empty string once
     * the current profile is cleared.
     */
    private static String profileId() {
        return app().getUserManager().getCurrentProfileManager().getCurrentProfile().getId();
    }

    /** Subscribes, gives the account a profile with the test's data on the server, chooses it and lands on home. */
    private static MainActivity home(ServerData serverData) throws Exception {
        // The intent returned here is what ProfilesActivity is built with below; a test that needs
        // extras builds its own activity from its own intent instead of passing null.
        Intent intent = subscribe(null);
        String profileId = AppDriver.createProfile("Ana", "7", "f");
        // Seeding happens before ProfilesActivity starts, so everything home reads on its first
        // load is already on the server.
        if (serverData != null) {
            serverData.put(api(), profileId);
        }
        final ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, intent).setup().get();
        settle(() -> shown(profiles) instanceof ChooseProfileFragment);
        final RecyclerView grid = (RecyclerView) profiles.findViewById(R.id.recycler_view);
        // The grid must hold at least two children because the click goes to index 1, the cell
        // this test treats as the newly created profile.
        settle(() -> grid.getChildCount() > 1);
        // performClick answers true only when a click listener ran, so the assertion catches a
        // cell that ignores taps.
        assertTrue(grid.getChildAt(1).findViewById(R.id.avatar_container).performClick());
        // From here on the chosen profile is current, which profileId() depends on.
        final MainActivity main = follow(profiles, MainActivity.class);
        settle(() -> shown(main) instanceof HomeFragment);
        return main;
    }

    /**
     * Maps an adapter position to its on-screen child. RecyclerView recycles views, so once the
     * list has scrolled, child index and adapter position differ. Null means that position is not
     * laid out yet.
     */
    private static View child(RecyclerView list, int position) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAdapterPosition(list.getChildAt(i)) == position) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the home screen to hold {@code rows} rows, then answers the shelves' titles in order (no hero row). */
    private static List<String> shelves(MainActivity main, final int rows) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        // The count includes the hero row, which has no title view and is skipped below; for
        // example, the 11 rows in the first test give ten titles.
        settle(() -> list.getAdapter().getItemCount() == rows);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            // Each row is scrolled into view first, because only rows that are laid out exist as
            // children.
            View row = scrollTo(list, i);
            if (row.findViewById(R.id.title) != null) {
                titles.add(text(row, R.id.title));
            }
        }
        return titles;
    }

    /**
     * Scrolls, waits for a layout pass to bind that position, and then looks the child up again
     * rather than keeping the view found inside the condition.
     */
    private static View scrollTo(final RecyclerView list, final int position) throws Exception {
        list.scrollToPosition(position);
        settle(() -> child(list, position) != null);
        return child(list, position);
    }

    /** Scrolls the home screen to the shelf of that title and answers its row. */
    private static View shelf(MainActivity main, String title) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        // Walks the rows from the top and returns the first exact title match, so of two shelves
        // with the same title the upper one wins.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = scrollTo(list, i);
            if (row.findViewById(R.id.title) != null && title.equals(text(row, R.id.title))) {
                return row;
            }
        }
        throw new AssertionError("no shelf " + title);
    }

    /** The books of a shelf or grid: title → book view. */
    private static Map<String, View> books(View shelfOrGrid) {
        // Accepts either a grid RecyclerView or a shelf row holding its horizontal list. Each list
        // child is a wrapper whose first child is the book view. Only books currently laid out are
        // counted.
        RecyclerView list = (RecyclerView) (shelfOrGrid instanceof RecyclerView ? shelfOrGrid : shelfOrGrid.findViewById(R.id.hScrollview));
        Map<String, View> books = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a story_title are skipped. The LinkedHashMap keeps on-screen order
            // for the tests' list comparisons; a repeated title keeps its first position but
            // points at the later view.
            View book = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            if (book.findViewById(R.id.story_title) != null) {
                books.put(text(book, R.id.story_title), book);
            }
        }
        return books;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, so the id must be unique among the views shown.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Opens the image at that path on the server and samples its centre pixel as an ARGB int, the
     * value the title colour is later compared with.
     */
    private static int coverColour(String path) throws Exception {
        try (InputStream in = new URL(sServer.httpUrl() + path).openStream()) {
            Bitmap cover = BitmapFactory.decodeStream(in);
            return cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // covers drawn for real, so that their colour can be read
    public void homeShowsTheShelvesTheServerBuilds() throws Exception {
        // Seeds one favourite, one story read to 100 and one read to 50; these produce the
        // favourites and recently read shelves and the two progress states checked below.
        MainActivity main = home((api, profileId) -> {
            data(api.getFavoriteStoryInterface().setStoryAsFavorite(profileId, "s-castle"));
            data(api.getProgressInterface().updateReadingProgress(profileId, "s-dragon", 100));
            data(api.getProgressInterface().updateReadingProgress(profileId, "s-moon", 50));
        });
        // Eleven rows: the hero carousel plus ten titled shelves, including the two that the
        // seeded favourite and progress add.
        assertEquals(Arrays.asList("Moon Week", "Summer Reading", "For you", "My favourites", "New stories", "Recently read",
                "Adventure", "Funny", "Mystery", "Science"), shelves(main, 11));
        assertEquals(Arrays.asList("The Secret of the Old Castle"), new ArrayList<>(books(shelf(main, "My favourites")).keySet()));
        View summer = shelf(main, "Summer Reading");
        assertEquals(Arrays.asList("Space Stories", "Funny Friends"), new ArrayList<>(books(summer).keySet()));
        assertEquals("2 STORIES", text(books(summer).get("Space Stories"), R.id.progress_label));
        assertEquals(View.VISIBLE, summer.findViewById(R.id.eventBanner).getVisibility());
        // The cast requires the event shelf's background to be a plain ColorDrawable; any other
        // drawable makes the test fail with a ClassCastException.
        assertEquals(0xCCFFCC00, ((ColorDrawable) summer.getBackground()).getColor());

        Map<String, View> recent = books(shelf(main, "Recently read"));
        // s-moon, updated last while seeding, is listed before s-dragon.
        assertEquals(Arrays.asList("Lost on the Moon", "The Dragon Who Loved Pancakes"), new ArrayList<>(recent.keySet()));
        final View moon = recent.get("Lost on the Moon");
        View dragon = recent.get("The Dragon Who Loved Pancakes");
        // A story at 50 shows its progress bar and no completion mark, while the one at 100 shows
        // the mark and hides the bar.
        assertEquals(View.VISIBLE, moon.findViewById(R.id.progress).getVisibility());
        assertEquals(50, ((ProgressBar) moon.findViewById(R.id.progress)).getProgress());
        assertEquals(View.GONE, moon.findViewById(R.id.story_completed_mark).getVisibility());
        assertEquals(View.VISIBLE, dragon.findViewById(R.id.story_completed_mark).getVisibility());
        assertEquals(View.GONE, dragon.findViewById(R.id.progress).getVisibility());

        // the cover comes from the server through Glide, and the title takes its colour
        final int colour = coverColour("/static/img/stories/moon.png");
        // The colour arrives only after the image has loaded, so the test waits for it rather than
        // asserting at once.
        settle(() -> ((TextView) moon.findViewById(R.id.story_title)).getCurrentTextColor() == colour);
        assertTrue(((ImageView) moon.findViewById(R.id.story_image)).getDrawable() instanceof BitmapDrawable);
    }

    /** The page of the hero carousel that shows the event of that title, brought into view. */
    private static View heroPage(final MainActivity main, String title) throws Exception {
        settle(() -> main.findViewById(R.id.hero_carousel) != null);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.hero_carousel);
        // Skips the two items at each end. With the four dots seen in the carousel test, items 2
        // to 5 carry dots 0 to 3, so each event is visited once.
        for (int page = 2; page < pager.getAdapter().getCount() - 2; page++) {
            // Jumps without animation and waits for children. The page sought may be the current
            // one or a neighbour the pager keeps alive, so every child is checked.
            pager.setCurrentItem(page, false);
            settle(() -> pager.getChildCount() > 0);
            for (int i = 0; i < pager.getChildCount(); i++) {
                CharSequence description = pager.getChildAt(i).getContentDescription();
                // Matches the content description up to its first comma, so the title alone
                // identifies the page whatever the rest of the description says.
                if (description != null && description.toString().startsWith(title + ",")) {
                    return pager.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no hero page " + title);
    }

    /**
     * Index of the first selected child of the dot strip as the test reads it, or -1 when none is
     * selected.
     */
    private static int selectedDot(TabLayout dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (dots.getChildAt(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /** A finger put on the pager and drawn from right to left. */
    private static void swipeLeft(ViewPager pager) {
        // All events share one down time. The eight moves go from 90% to 10% of the width, 20 ms
        // apart, and the up comes at 400 ms, so the pager sees a drag across most of its width.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
        for (int step = 1; step <= 8; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    pager.getWidth() * (0.9f - step * 0.1f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
    }

    /**
     * Gives settle a wall-clock deadline as its condition, so the wait lasts at least the given
     * real milliseconds however often settle checks it.
     */
    private static void waitFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        settle(() -> System.currentTimeMillis() >= end);
    }

    @Test
    public void heroCarouselTurnsByItselfAndByHandAndGoesWhereItsPageSays() throws Exception {
        // No seeding: the carousel depends only on the server's events.
        final MainActivity main = home(null);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.hero_carousel);
        final TabLayout dots = (TabLayout) main.findViewById(R.id.hero_carousel_dot_indicator);
        // one page and one dot per event with a picture and an action (not the preview event)
        assertEquals(4, dots.getChildCount());
        // Item 2 is the first event and shows dot 0, so each dot index is the item number minus
        // two.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, selectedDot(dots));

        // The turn from 2 to 3 happens with no touch, which is the automatic advance.
        settle(() -> pager.getCurrentItem() == 3);
        assertEquals(1, selectedDot(dots));
        waitFor(1000);  // the page has settled
        swipeLeft(pager);
        settle(() -> pager.getCurrentItem() == 4 && selectedDot(dots) == 2);
        waitFor(9000);  // a touch holds the carousel for 10 s, over one 8 s turn
        // Nine seconds after the swipe the page is still 4, which shows that the touch held back
        // the next turn.
        assertEquals(4, pager.getCurrentItem());
        // Once the hold ends, the automatic turn resumes and reaches item 5, the last dot.
        settle(() -> pager.getCurrentItem() == 5 && selectedDot(dots) == 3);

        assertTrue(heroPage(main, "Pancake Day").performClick());
        // getNextStartedActivity takes the intent off Robolectric's queue, so it is read before
        // another click can start an activity.
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryDetailActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("s-dragon", reader.getStringExtra("STORY_ID"));
        assertTrue(heroPage(main, "Word Hunt").performClick());
        settle(() -> shown(main) instanceof GlossaryFragment);
        // Back returns from the fragment a hero page opened to home, where heroPage looks for the
        // next page.
        main.onBackPressed();
        settle(() -> shown(main) instanceof HomeFragment);
        assertTrue(heroPage(main, "Moon Week").performClick());
        settle(() -> shown(main) instanceof SearchStoriesFragment);
        main.onBackPressed();
        settle(() -> shown(main) instanceof HomeFragment);
        assertTrue(heroPage(main, "Summer Reading").performClick());
        // The collection's books load after the fragment appears, so the condition also waits for
        // a known title in the grid.
        settle(() -> shown(main) instanceof CollectionFragment
                && books(main.findViewById(R.id.recycler_view)).containsKey("Star Cadets: Comet Chase"));
        assertEquals("Summer Reading: 2 stories", text(main, R.id.search_query_count_text));
    }

    @Test
    public void aBookOnAShelfOpensInTheReader() throws Exception {
        MainActivity main = home(null);
        // For you holds Lost on the Moon without any seeding.
        assertTrue(books(shelf(main, "For you")).get("Lost on the Moon").performClick());

        final StoryDetailActivity reader = follow(main, StoryDetailActivity.class);
        settle(() -> shown(reader) instanceof ReadStoryFragment);
        assertEquals("s-moon", reader.getIntent().getStringExtra("STORY_ID"));
    }

    @Test
    public void aCollectionAndTheFavouritesShowTheirStoriesInAGrid() throws Exception {
        // Four favourites are seeded, so the favourites grid opened later has four books to count.
        final MainActivity main = home((api, profileId) -> {
            for (String story : new String[] {"s-castle", "s-robot", "s-dragon", "s-comet"}) {
                data(api.getFavoriteStoryInterface().setStoryAsFavorite(profileId, story));
            }
        });
        assertTrue(books(shelf(main, "Summer Reading")).get("Space Stories").performClick());
        settle(() -> shown(main) instanceof CollectionFragment
                && books(main.findViewById(R.id.recycler_view)).size() == 2);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Child 0 of the grid carries the collection's description text rather than a book.
        assertEquals("Blast off with the Star Cadets!", text(grid.getChildAt(0), R.id.textView));
        assertEquals(Arrays.asList("Lost on the Moon", "Star Cadets: Comet Chase"), new ArrayList<>(books(grid).keySet()));
        assertEquals("Space Stories: 2 stories", text(main, R.id.search_query_count_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.backgroundLandscape).getVisibility());
        assertTrue(books(grid).get("Star Cadets: Comet Chase").performClick());
        // The story intent is read straight off the queue; the story screen itself is never built.
        assertEquals("s-comet", shadowOf(main).getNextStartedActivity().getStringExtra("STORY_ID"));

        // Closing the collection returns to home, where the favourites shelf is found again by
        // scrolling.
        click(main, R.id.collection_close_button);
        settle(() -> shown(main) instanceof HomeFragment);
        View favourites = shelf(main, "My favourites");
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.see_all).getVisibility());
        assertTrue(favourites.findViewById(R.id.see_all).performClick());
        settle(() -> shown(main) instanceof CollectionFragment
                && books(main.findViewById(R.id.recycler_view)).size() == 4);
        assertEquals("My favourites: 4 stories", text(main, R.id.search_query_count_text));
    }

    /**
     * Turns each adapter item into its string form, so suggestions can be compared with plain
     * lists of titles and past queries.
     */
    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    @Test
    public void searchSuggestsFindsAndRemembersWhatWasSearched() throws Exception {
        final MainActivity main = home(null);
        click(main, R.id.search_button);
        settle(() -> shown(main) instanceof SearchStoriesFragment);
        final RecyclerView chips = (RecyclerView) main.findViewById(R.id.search_helpers);
        // Nine topic chips; this test and the empty-search test both rely on that count and on the
        // chips' order.
        settle(() -> chips.getChildCount() == 9);
        assertEquals("Aliens", ((TextView) chips.getChildAt(0)).getText().toString());

        final AutoCompleteTextView input = (AutoCompleteTextView) main.findViewById(R.id.search_input);
        input.setText("star");
        settle(() -> items(input.getAdapter()).equals(Arrays.asList("Star Cadets: Comet Chase", "star")));
        // TextView.onEditorAction calls the listener the search screen set, just as the keyboard's
        // search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final RecyclerView results = (RecyclerView) main.findViewById(R.id.recycler_view);
        settle(() -> main.findViewById(R.id.searched_view).isShown() && books(results).size() == 2);
        assertEquals(Arrays.asList("Star Cadets: Comet Chase", "Lost on the Moon"), new ArrayList<>(books(results).keySet()));
        assertEquals("star: 2 stories", text(main, R.id.search_query_count_text));

        click(main, R.id.back_button);
        input.setText("st");
        // After the search, the two-letter prefix is answered by the remembered query alone.
        settle(() -> items(input.getAdapter()).equals(Arrays.asList("star")));
    }

    @Test
    public void glossaryShowsTheSavedWordsTheirDefinitionsAndForgetsARemovedWord() throws Exception {
        // Three saved words. Moon is opened later for its two definitions, and gargoyle for having
        // none.
        final MainActivity main = home((api, profileId) -> {
            data(api.getGlossaryInterface().addWordToGlossary(profileId, "s-dragon", "dragon"));
            data(api.getGlossaryInterface().addWordToGlossary(profileId, "s-moon", "moon"));
            data(api.getGlossaryInterface().addWordToGlossary(profileId, "s-castle", "gargoyle"));
        });
        click(main, R.id.glossary_button);
        settle(() -> shown(main) instanceof GlossaryFragment);
        final RecyclerView words = (RecyclerView) main.findViewById(R.id.recycler_view);
        settle(() -> words.getChildCount() == 3);
        // Keyed by word because the list's order is not asserted; the value is the word view
        // itself, which opens the dialog when clicked.
        Map<String, View> byWord = new HashMap<>();
        for (int i = 0; i < words.getChildCount(); i++) {
            byWord.put(text(words.getChildAt(i), R.id.word), words.getChildAt(i).findViewById(R.id.word));
        }
        assertEquals(new HashSet<>(Arrays.asList("dragon", "moon", "gargoyle")), byWord.keySet());

        // the speech engine the app started says it is ready, as on a device
        TextToSpeechController speech = TextToSpeechController.getInstance();
        // mTextToSpeech and mIsInitialized are reached by reflection, so renaming either field in
        // TextToSpeechController breaks this test at run time, not at compile time.
        TextToSpeech engine = ReflectionHelpers.getField(speech, "mTextToSpeech");
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        try {
            assertTrue(byWord.get("moon").performClick());
        } finally {
            // The controller is shared through getInstance, so its ready flag is cleared in
            // finally to keep later tests from starting with an engine marked ready.
            ReflectionHelpers.setField(speech, "mIsInitialized", false);
        }
        // The latest dialog is the one the word click just opened.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final RecyclerView definitions = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        settle(() -> definitions.getChildCount() == 2);
        assertEquals("1. the large round object that circles the Earth and shines at night", text(definitions.getChildAt(0), R.id.definition));
        assertEquals("2. to spend time in a dreamy way", text(definitions.getChildAt(1), R.id.definition));

        // "say it" plays the word's recording from the server
        final String audio = sServer.httpUrl() + "/static/audio/words/moon.wav";
        // Robolectric's media player shadow needs media info registered for a data source before
        // it can prepare and play it; 500 is the clip length in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(500, 0));
        assertTrue(dialog.findViewById(R.id.say_it_word).isShown());
        assertTrue(dialog.findViewById(R.id.say_it_word).performClick());
        // The player is fetched through the audio controller's getMediaPlayer by reflection, which
        // ties the test to that method's name.
        final MediaPlayer polly = ReflectionHelpers.callInstanceMethod(app().getPollyAudioController(), "getMediaPlayer");
        settle(() -> polly.isPlaying() && DataSource.toDataSource(audio).equals(shadowOf(polly).getDataSource()));

        assertTrue(dialog.findViewById(R.id.remove_word).performClick());
        // Removing the word closes the dialog and drops it from the list. The following poll then
        // waits until the server's glossary no longer mentions moon, so the test passes only once
        // the removal has reached the server as well.
        settle(() -> !dialog.isShowing() && words.getChildCount() == 2);
        settle(() -> !glossaryOnServer().toString().contains("moon"));

        // a word the server has no definition for says so
        for (int i = 0; i < words.getChildCount(); i++) {
            if ("gargoyle".equals(text(words.getChildAt(i), R.id.word))) {
                assertTrue(words.getChildAt(i).findViewById(R.id.word).performClick());
            }
        }
        final Dialog none = ShadowDialog.getLatestDialog();
        final RecyclerView noDefinition = (RecyclerView) none.findViewById(R.id.recycler_view);
        // Waits for either the single message row or a closed dialog, then asserts the dialog is
        // still showing, so a dialog that closes on a missing definition fails clearly instead of
        // waiting out settle.
        settle(() -> noDefinition.getChildCount() == 1 || !none.isShowing());
        assertTrue(none.isShowing());
        assertEquals(main.getString(R.string.glossary_no_definition), ((TextView) noDefinition.getChildAt(0)).getText().toString());
    }

    /**
     * Wraps any checked exception in an AssertionError so it can be called from a condition
     * lambda. Callers search the map's toString, so a word found in any key or definition list
     * counts as present.
     */
    private static Map<String, List<String>> glossaryOnServer() {
        try {
            return data(api().getGlossaryInterface().getGlossaryForProfile(profileId())).glossary;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theAvatarAndBackFromHomeGoBackToChoosingAReader() throws Exception {
        final MainActivity main = home(null);
        // Back on home starts ProfilesActivity with CHOOSE_PROFILE true; that intent is only
        // inspected, and the activity is not built.
        main.onBackPressed();
        Intent choose = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfilesActivity.class.getName(), choose.getComponent().getClassName());
        assertTrue(choose.getBooleanExtra("CHOOSE_PROFILE", false));

        // The avatar clears the current profile at once, which profileId shows as an empty string,
        // and then opens the chooser, which is built and followed.
        click(main, R.id.toolbar_main_profile_image);
        assertEquals("", profileId());
        final ProfilesActivity profiles = follow(main, ProfilesActivity.class);
        settle(() -> shown(profiles) instanceof ChooseProfileFragment);
    }

    @Test
    public void aReaderWithNothingReadOrLovedHasNoSuchShelves() throws Exception {
        // With no favourites and no progress, the two shelves those feed are absent, leaving the
        // carousel row and eight shelves: nine rows.
        MainActivity main = home(null);
        assertEquals(Arrays.asList("Moon Week", "Summer Reading", "For you", "New stories", "Adventure", "Funny", "Mystery",
                "Science"), shelves(main, 9));
    }

    @Test
    public void homeComesUpWithoutTheGenresAndGlossaryThatTheServerFails() throws Exception {
        // The genres and glossary requests answer 500 from here on; the calls with 0 in finally
        // undo this even if an assertion fails, so later tests see a normal server.
        sServer.failWith("GET /v2/genres", 500);
        sServer.failWith("GET /v2/profile/glossary", 500);
        try {
            MainActivity main = home(null);
            // Only the genre shelves disappear, giving four shelves and five rows, and home still
            // comes up.
            assertEquals(Arrays.asList("Moon Week", "Summer Reading", "For you", "New stories"), shelves(main, 5));
        } finally {
            sServer.failWith("GET /v2/genres", 0);
            sServer.failWith("GET /v2/profile/glossary", 0);
        }
    }

    @Test
    public void withoutNetworkHomeShowsTheShelvesItHasCached() throws Exception {
        final MainActivity main = home(null);
        // Loads all nine rows while the server is up, before it is stopped.
        shelves(main, 9);
        AppDriver.stopServer(sServer);
        try {
            ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network either, so the app sees itself as offline as well as finding the
            // server gone.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            // The round trip through search brings home back, so it builds its shelves again with
            // no network.
            click(main, R.id.search_button);
            settle(() -> shown(main) instanceof SearchStoriesFragment);
            click(main, R.id.search_close_button);
            settle(() -> shown(main) instanceof HomeFragment);

            waitFor(2000);
            // Three rows: the carousel row plus the two shelves that come back with no server, and
            // a toast reports the failed download.
            assertEquals(Arrays.asList("For you", "New stories"), shelves(main, 3));
            assertEquals(main.getString(R.string.story_download_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // A new server replaces the stopped one even if an assertion failed, because later
            // tests and stopServer need a running instance in sServer.
            sServer = AppDriver.startServer();
        }
    }

    @Test
    public void anEmptySearchDoesNothingAndATopicWithNoStoriesOffersOthers() throws Exception {
        final MainActivity main = home(null);
        click(main, R.id.search_button);
        settle(() -> shown(main) instanceof SearchStoriesFragment);
        AutoCompleteTextView input = (AutoCompleteTextView) main.findViewById(R.id.search_input);
        // Searching an empty input shows no "not found" message and records no recent query.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, main.findViewById(R.id.no_stories_found).getVisibility());
        assertTrue(app().getUserManager().getCurrentProfileManager().getRecentSearchesCache().getRecentQueries().isEmpty());

        final RecyclerView chips = (RecyclerView) main.findViewById(R.id.search_helpers);
        settle(() -> chips.getChildCount() == 9);
        assertTrue(chips.getChildAt(4).performClick());  // Robots
        settle(() -> main.findViewById(R.id.no_stories_found).isShown());
        assertEquals("We could not find any stories about \"Robots\". Try another word!", text(main, R.id.no_stories_found));
        RecyclerView shelves = (RecyclerView) main.findViewById(R.id.shelf_recycler_view);
        assertTrue(shelves.isShown());
        // Below the message, a shelf list offers other stories; its first row is the "you may
        // like" shelf.
        assertEquals(main.getString(R.string.search_you_may_like), text(shelves.getChildAt(0), R.id.title));
    }

    /** The content API, which answers no request while a test holds it: a slow network. */
    private static Object contentApi() {
        // The field name mContent is read reflectively, so it must match ReplacementServer.
        // Callers hold its monitor only around the steps that must happen before content arrives,
        // and releasing it lets the responses through.
        return ReflectionHelpers.getField(sServer, "mContent");
    }

    @Test
    public void homeOpenedForAStoryCanBeLeftBeforeTheStoryHasArrived() throws Exception {
        // The story id extra travels through subscription and the profile choice, and home is
        // expected to open that story once it has loaded.
        Intent intent = subscribe(new Intent().putExtra(BaseActivity.INTENT_STORY_ID, "s-dragon"));
        AppDriver.createProfile("Ana", "7", "f");
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, intent).setup().get();
        // Only the intent that the profile screen sent is taken here, so MainActivity can be built
        // from it under the lock.
        Intent toHome = started(profiles, MainActivity.class);
        ActivityController<MainActivity> home;
        synchronized (contentApi()) {
            // the home button is pressed before the story has come
            home = Robolectric.buildActivity(MainActivity.class, toHome).setup();
            // Home is sent to the background and saves its state while the story request is still
            // pending; the response can arrive only after the lock is released, while the activity
            // is stopped.
            home.pause().stop().saveInstanceState(new Bundle());
        }
        // Restarted and resumed after the story has arrived, home must still start the story
        // screen with that id.
        home.restart().resume();
        final MainActivity main = home.get();
        settle(() -> shown(main) instanceof HomeFragment);
        assertEquals("s-dragon", started(main, StoryDetailActivity.class).getStringExtra("STORY_ID"));
    }

    @Test
    public void theFavouritesClosedBeforeTheirStoriesHaveArrivedGoBackHome() throws Exception {
        final MainActivity main = home((api, profileId) -> {
            for (String story : new String[] {"s-castle", "s-robot", "s-dragon", "s-comet"}) {
                data(api.getFavoriteStoryInterface().setStoryAsFavorite(profileId, story));
            }
        });
        View seeAll = shelf(main, "My favourites").findViewById(R.id.see_all);
        // the stories are no longer in memory, as in a process that Android has started again
        app().getUserManager().getStoryCacheManager().clearStoryCache();
        synchronized (contentApi()) {
            assertTrue(seeAll.performClick());
            settle(() -> shown(main) instanceof CollectionFragment);
            final CollectionFragment favourites = (CollectionFragment) shown(main);
            click(main, R.id.collection_close_button);
            // The wait includes the fragment losing its activity, so it is fully closed before the
            // lock is released and the stories come back.
            settle(() -> shown(main) instanceof HomeFragment && favourites.getActivity() == null);
        }
        waitFor(2000);  // the stories arrive
        // After the delayed responses, home is intact and its favourites shelf still shows all
        // four books.
        assertEquals(4, books(shelf(main, "My favourites")).size());
    }

    @Test
    public void aCollectionOfCollectionsCountsTheProgressOfEachOfTheirStories() throws Exception {
        MainActivity main = home((api, profileId) -> {
            // All four seeded stories are read to 100, including s-moon and s-comet, the two
            // stories the Space Stories grid showed.
            for (String story : new String[] {"s-moon", "s-comet", "s-dragon", "s-robot"}) {
                data(api.getProgressInterface().updateReadingProgress(profileId, story, 100));
            }
        });
        // Finding the shelf first makes sure home has loaded, so the c-summer collection can be
        // read from the collection cache.
        shelf(main, "Summer Reading");
        CollectionModel summer = app().getUserManager().getCollectionCacheManager().getCollection("c-summer");
        // A view built straight from the cached collection counts the stories of its nested
        // collections: four, all at 100, so the bar is full and the completed mark shows.
        CollectionBookView book = new CollectionBookView(main,
                new StoryModelHome("Summer Reading", summer, StoryModelHome.ShelfType.EVENT, "e-summer"));
        assertEquals("4 STORIES", text(book, R.id.progress_label));
        assertEquals(100, ((ProgressBar) book.findViewById(R.id.progress)).getProgress());
        assertEquals(View.VISIBLE, book.findViewById(R.id.story_completed_mark).getVisibility());
    }

    @Test
    public void aTitleWithAPercentSignIsSpokenAsWritten() throws Exception {
        // Adds a story whose title contains a percent sign, a character that String.format would
        // read as the start of a conversion, and checks that the spoken description keeps it as
        // written.
        sServer.addStory("{\"id\": \"s-half\", \"name\": \"100% Pancakes\", \"authorName\": \"Mia Hart\","
                + " \"illustratorName\": \"Leo Park\", \"imageName\": \"/static/img/stories/dragon.png\", \"seriesName\": \"\","
                + " \"genreId\": \"g-funny\", \"interests\": [], \"tags\": [], \"addedAt\": \"2018-01-01\", \"popularity\": 0,"
                + " \"summary\": \"Pip eats them all.\", \"messages\": [{\"type\": \"TEXT\", \"name\": \"Pip\", \"text\": \"Yum!\"}]}");
        try {
            MainActivity main = home(null);
            View book = books(shelf(main, "New stories")).get("100% Pancakes");
            // "Story 1 of 6" puts the new story first among the six on New stories.
            assertEquals("100% Pancakes by Mia Hart, not read yet. Story 1 of 6 in New stories. Double tap to start reading.",
                    book.getContentDescription().toString());
        } finally {
            // the other tests have the seeded stories only
            AppDriver.stopServer(sServer);
            sServer = AppDriver.startServer();
        }
    }
}
