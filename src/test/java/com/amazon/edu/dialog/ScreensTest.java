/*
 * Each test starts the app from its icon through AppDriver.subscribe, puts profiles on the
 * replacement server for the signed-in account and then walks to a screen by clicking, the way a
 * user would. The helpers chain: profiles builds the chooser from the intent that subscribe hands
 * back, chooseFirstProfile taps a profile and follows to home, and the tests go on from there.
 * After each step, settle waits for the expected fragment or activity before the test moves on.
 * All tests share one server, started before the first test and stopped after the last.
 */
package com.amazon.edu.dialog;

import static com.amazon.edu.dialog.AppDriver.click;
import static com.amazon.edu.dialog.AppDriver.follow;
import static com.amazon.edu.dialog.AppDriver.settle;
import static com.amazon.edu.dialog.AppDriver.shown;
import static com.amazon.edu.dialog.AppDriver.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amazon.edu.dialog.base.BaseActivity;
import com.amazon.edu.dialog.main.MainActivity;
import com.amazon.edu.dialog.main.navigation.home.HomeFragment;
import com.amazon.edu.dialog.parent.ParentActivity;
import com.amazon.edu.dialog.parent.fragments.ParentDashboardCarouselFragment;
import com.amazon.edu.dialog.profiles.ProfilesActivity;
import com.amazon.edu.dialog.profiles.fragments.ChooseProfileFragment;
import com.amazon.edu.dialog.story.StoryDetailActivity;
import com.amazon.edu.dialog.story.fragments.ReadStoryFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

/** Every screen is reached the way a subscribed user gets there, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Set by startServer before any test runs and read by stopServer after the last one.
     */
    private static ReplacementServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // AppDriver.stopServer also clears the base URL system property, so later classes in the
        // same JVM do not reach a stopped server.
        AppDriver.stopServer(sServer);
    }

    /** Subscribes, gives the account the named profiles on the server and opens the profiles screen. */
    private static ProfilesActivity profiles(String... names) throws Exception {
        // The profiles screen is built from the intent the launcher hands on, so it gets the same
        // extras.
        Intent intent = subscribe(null);
        for (String name : names) {
            // Profiles are created only after subscribe, because createProfile reads the signed-in
            // user; with no names, the account is left with no profile.
            AppDriver.createProfile(name, "7", "f");
        }
        final ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, intent).setup().get();
        // The chooser may not be in flContent right after setup, so the test waits until it is.
        settle(() -> shown(profiles) instanceof ChooseProfileFragment);
        return profiles;
    }

    /** Taps the first profile of the chooser (below the logo row) and follows to the home screen. */
    private static MainActivity chooseFirstProfile(ProfilesActivity profiles) throws Exception {
        final RecyclerView grid = (RecyclerView) profiles.findViewById(R.id.recycler_view);
        // Index 0 is the logo row and index 1 the first profile; the test waits for more than two
        // children before tapping.
        settle(() -> grid.getChildCount() > 2);
        // performClick returns true only when a click listener handled the tap, so this asserts
        // that the avatar is wired.
        assertTrue(grid.getChildAt(1).findViewById(R.id.avatar_container).performClick());
        final MainActivity main = follow(profiles, MainActivity.class);
        settle(() -> shown(main) instanceof HomeFragment);
        return main;
    }

    @Test
    public void subscribedUserReachesTheProfileChooser() throws Exception {
        // With no names, the account has no profile, so the chooser must offer the
        // create-first-profile button.
        ProfilesActivity profiles = profiles();
        assertEquals(View.VISIBLE, profiles.findViewById(R.id.create_first_profile_button).getVisibility());
    }

    @Test
    public void choosingAProfileOpensHome() throws Exception {
        chooseFirstProfile(profiles("Ana"));
        // Choosing a profile must make it the current profile of the profile manager.
        assertEquals("Ana", AppDriver.app().getUserManager().getCurrentProfileManager().getCurrentProfile().getProfileName());
    }

    @Test
    public void openingAStoryFromHomeOpensTheReader() throws Exception {
        final MainActivity main = chooseFirstProfile(profiles("Ben"));
        final RecyclerView shelves = (RecyclerView) main.findViewById(R.id.recyclerView);
        // The shelf row exists only once home has loaded its content, so clicking earlier would
        // find no view.
        settle(() -> main.findViewById(R.id.horizontal_row_id) != null);
        assertTrue(main.findViewById(R.id.horizontal_row_id).performClick());

        final StoryDetailActivity reader = follow(main, StoryDetailActivity.class);
        settle(() -> shown(reader) instanceof ReadStoryFragment);
        assertTrue(shelves.getChildCount() > 0);
    }

    @Test
    public void parentDashboardButtonWithConfirmedCredentialsOpensTheDashboard() throws Exception {
        final ProfilesActivity profiles = profiles("Cleo");
        // isShown is true only when the button and all its ancestors are visible, so the click
        // waits for that.
        settle(() -> profiles.findViewById(R.id.parent_dashboard_button).isShown());
        click(profiles, R.id.parent_dashboard_button);
        final ParentActivity parent = follow(profiles, ParentActivity.class);
        settle(() -> shown(parent) instanceof ParentDashboardCarouselFragment);
        assertTrue(parent instanceof BaseActivity);
    }
}
