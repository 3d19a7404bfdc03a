/*
 * Drives the reader-profile screens end to end under Robolectric, against a replacement server
 * started once for the whole class. Each test subscribes an account, seeds readers on the server
 * and opens the profiles activity, then taps cells and buttons as a user would. The helpers find
 * grid cells by their spoken label, walk the creation wizard from age and gender through avatar,
 * name and interests to the saved screen, and rebuild the activity to imitate turning the device.
 * Results are checked on screen and by reading the account's readers back through the profile API.
 * The server is shared by all tests, so any failure injected into it is cleared in a finally
 * block.
 */
package com.amazon.edu.dialog.profiles;

import static com.amazon.edu.dialog.AppDriver.app;
import static com.amazon.edu.dialog.AppDriver.click;
import static com.amazon.edu.dialog.AppDriver.follow;
import static com.amazon.edu.dialog.AppDriver.settle;
import static com.amazon.edu.dialog.AppDriver.shown;
import static com.amazon.edu.dialog.AppDriver.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.edu.dialog.AppDriver;
import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseActivity;
import com.amazon.edu.dialog.login.LauncherActivity;
import com.amazon.edu.dialog.databases.managers.CurrentProfileManager;
import com.amazon.edu.dialog.main.MainActivity;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfile;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileInterface;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileSecureResponse;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse;
import com.amazon.edu.dialog.parent.ParentActivity;
import com.amazon.edu.dialog.parent.fragments.ParentDashboardCarouselFragment;
import com.amazon.edu.dialog.profiles.fragments.AvatarNameFragment;
import com.amazon.edu.dialog.profiles.fragments.ChooseProfileFragment;
import com.amazon.edu.dialog.profiles.fragments.CreateProfileFragment;
import com.amazon.edu.dialog.profiles.fragments.ProfileCreatedFragment;
import com.amazon.edu.dialog.profiles.fragments.SelectAvatarFragment;
import com.amazon.edu.dialog.profiles.fragments.SelectInterestFragment;
import com.amazon.identity.auth.device.api.MAPAccountManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import server.ReplacementServer;

/**
 * Choosing, creating and editing readers from the screen, the way a subscribed parent and child do it, against the
 * server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesJobsTest {

    /**
     * Shared by every test: started before the first and stopped after the last. Tests also use it
     * to inject request failures and to read back the notification setting the app sent.
     */
    private static ReplacementServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.stopServer(sServer);
    }

    // ---- driving the screens

    /** Subscribes, gives the account the named readers on the server and opens the chooser the launcher asks for. */
    private static ActivityController<ProfilesActivity> chooser(Intent extras, String... names) throws Exception {
        // The returned intent is what the launcher would send, carrying any extras given, such as
        // a story id. Seeded readers all get age 7 and gender f, the same values the wizard
        // helpers pick.
        Intent intent = subscribe(extras);
        for (String name : names) {
            AppDriver.createProfile(name, "7", "f");
        }
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // first screen has already begun loading when the controller is returned.
        return Robolectric.buildActivity(ProfilesActivity.class, intent).setup();
    }

    private static ProfilesActivity chooserOf(String... names) throws Exception {
        // Only for openings that reach the chooser. With a followed story and one reader no
        // fragment is ever shown, so those tests call chooser directly.
        final ProfilesActivity profiles = chooser(null, names).get();
        settle(() -> shown(profiles) instanceof ChooseProfileFragment);
        return profiles;
    }

    /** The grid cell whose spoken label starts with the given words (a reader's or avatar's name, "Age 7", ...). */
    private static View cell(Activity activity, final String label) throws Exception {
        // Only children currently attached to the grid are searched, so a cell scrolled out of
        // view is not found; thirtyReadersAreTheLimit scrolls to the end for this reason.
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // A one-element array, because the lambda can capture only effectively final locals and
        // must hand the match back.
        final View[] found = new View[1];
        settle(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                View image = child.findViewById(R.id.profileImage);
                // Reader cells carry their description on the inner profileImage and other cells
                // on their root, so the image is preferred when the cell has one.
                CharSequence said = (image != null ? image : child).getContentDescription();
                // The label must be followed by a dot. "Kid 1" thus matches "Kid 1. ..." but not
                // "Kid 10. ...", and "Red fox" does not match "Red fox 2. ...".
                if (said != null && said.toString().startsWith(label + ".")) {
                    found[0] = child;
                    // Returning true ends the wait and keeps the first match in child order.
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void tap(Activity activity, String label) throws Exception {
        View cell = cell(activity, label);
        // Avatar and reader cells take the click on avatar_container, other cells on the cell
        // itself. performClick is true only when a click listener was called.
        View target = cell.findViewById(R.id.avatar_container);
        assertTrue((target != null ? target : cell).performClick());
    }

    private static boolean checked(Activity activity, String label) throws Exception {
        // A cell counts as selected only while its check mark is VISIBLE; INVISIBLE and GONE both
        // read as unchecked.
        return cell(activity, label).findViewById(R.id.checkImage).getVisibility() == View.VISIBLE;
    }

    private static boolean girlChecked(Activity activity) {
        // Girl counts as chosen exactly when the gender_girl_image view holds a drawable.
        return ((ImageView) activity.findViewById(R.id.gender_girl_image)).getDrawable() != null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        // Reads only the view's own flag, unlike isShown, which also needs every parent visible.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void typeName(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.avatar_name)).setText(name);
    }

    /** Waits for a step of the wizard. */
    private static void at(final ProfilesActivity profiles, final Class<?> step) throws Exception {
        // shown can be null between steps, and isInstance(null) is false, so the wait simply goes
        // on.
        settle(() -> step.isInstance(shown(profiles)));
    }

    /** From the age screen to the name step: age 7, a girl, the red fox. */
    private static void toNameStep(final ProfilesActivity profiles) throws Exception {
        // The order matters: the age screen's next button appears only after both an age and a
        // gender are picked, and the avatar step's next only after an avatar is tapped.
        at(profiles, CreateProfileFragment.class);
        tap(profiles, "Age 7");
        click(profiles, R.id.gender_girl_wrapper);
        click(profiles, R.id.profile_next_btn);
        at(profiles, SelectAvatarFragment.class);
        tap(profiles, "Red fox");
        click(profiles, R.id.nextBtn);
        at(profiles, AvatarNameFragment.class);
    }

    /** From the age screen to the profile being saved: age 7, a girl, the red fox, Animals and Robots; the name if given. */
    private static void toSaveStep(final ProfilesActivity profiles, String name) throws Exception {
        toNameStep(profiles);
        // With null, the name the step prefilled stays: the avatar's name, such as "Red fox", or
        // "Red fox 2" when a reader already has that name.
        if (name != null) {
            typeName(profiles, name);
        }
        click(profiles, R.id.nextBtn);
        at(profiles, SelectInterestFragment.class);
        // The interest step's next stays hidden until at least one interest is tapped. Two are
        // chosen so the saved list can be checked for both.
        tap(profiles, "Animals");
        tap(profiles, "Robots");
        click(profiles, R.id.nextBtn);
    }

    /** From the age screen to the saved profile, as toSaveStep goes. */
    private static void createThroughFlow(final ProfilesActivity profiles, String name) throws Exception {
        toSaveStep(profiles, name);
        // The created fragment appears while the save is still running, with
        // profile_saving_progress visible, so the shown done button marks the finished save.
        settle(() -> shown(profiles) instanceof ProfileCreatedFragment && profiles.findViewById(R.id.btn_done).isShown());
    }

    /** Turns the device: the activity saves its state and a new one is made from it. */
    private static ActivityController<ProfilesActivity> rotate(ActivityController<ProfilesActivity> controller) {
        // Saves state into the bundle, tears the old activity down and restores a new one from the
        // same intent. controller.recreate(), used in turningWhileANewReaderIsSavedSavesItOnce, is
        // the other way to imitate a turn.
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        return Robolectric.buildActivity(ProfilesActivity.class, controller.getIntent()).setup(state);
    }

    // ---- what the server holds

    private static AMZNProfileInterface api() {
        // A new API client is built from the running application on each call.
        return new AMZNApiInterface(app(), () -> null).getProfileInterface();
    }

    /** The account's readers on the server, each with its secure information. */
    private static List<AMZNProfileSecureResponse> serverReaders() throws Exception {
        List<AMZNProfileSecureResponse> readers = new ArrayList<>();
        // One list request for the current user's id, then one secure request per reader, so n
        // readers cost n + 1 calls; the order follows the list response.
        for (AMZNProfile profile : api().getProfilesForUser(app().getUserManager().getCurrentUser().getId())
                .execute().body().data.profiles) {
            readers.add(api().getSecureProfileInformation(profile.id).execute().body().data);
        }
        return readers;
    }

    private static List<String> serverNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (AMZNProfileSecureResponse reader : serverReaders()) {
            names.add(reader.name);
        }
        return names;
    }

    private static String serverAvatar(String profileId) throws Exception {
        // Reads the avatar from the plain profile, to compare with the URL avatarUrl finds for a
        // display name.
        return api().getProfile(profileId).execute().body().data.avatarImage;
    }

    private static String avatarUrl(String name) {
        // The cached settings key avatars by URL, so the display name is matched through
        // avatarData. An unknown name ends in an AssertionError rather than a null URL.
        for (String url : app().getServerSettingsManager().getCachedServerSettings().getAvatars()) {
            if (app().getServerSettingsManager().getCachedServerSettings().getAvatarData().get(url).name.equals(name)) {
                return url;
            }
        }
        throw new AssertionError("no avatar " + name);
    }

    private static CurrentProfileManager profileManager() {
        return app().getUserManager().getCurrentProfileManager();
    }

    // ---- the jobs

    @Test
    public void choosingAReaderMakesItCurrentAndOpensHome() throws Exception {
        // Two readers give four grid items: a header at position 0, Ana and Ben, and the add cell
        // at position 3.
        final ProfilesActivity profiles = chooserOf("Ana", "Ben");
        settle(() -> profiles.findViewById(R.id.profiles_content).isShown());

        RecyclerView grid = (RecyclerView) profiles.findViewById(R.id.recycler_view);
        View ben = cell(profiles, "Ben");
        View header = null;
        // Finds the header among the attached children by adapter position 0, since the child
        // index and the adapter position can differ.
        for (int i = 0; i < grid.getChildCount(); i++) {
            header = grid.getChildAdapterPosition(grid.getChildAt(i)) == 0 ? grid.getChildAt(i) : header;
        }
        int offset = profiles.getResources().getDimensionPixelSize(R.dimen.item_offset);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(profiles.getString(R.string.app_name), ((TextView) header).getText().toString());
        // The header spans the inner width less one item_offset on each side. With a 1000-pixel
        // grid, 20 pixels of padding per side and an 8-pixel offset it is 1000 - 40 - 16 = 944.
        assertEquals(grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight() - 2 * offset, header.getWidth());
        assertEquals(grid.getPaddingTop() + offset, header.getTop());
        assertEquals("Ben", ((TextView) ben.findViewById(R.id.profileName)).getText().toString());
        assertEquals(3, grid.getChildAdapterPosition(cell(profiles, "Add a new reader")));

        tap(profiles, "Ben");
        // The progress view shows at once after the tap, while the chosen reader loads and before
        // MainActivity starts.
        assertTrue(profiles.findViewById(R.id.progress).isShown());
        follow(profiles, MainActivity.class);
        assertEquals("Ben", profileManager().getCurrentProfile().getProfileName());
    }

    @Test
    public void aFollowedStoryWithOneReaderChoosesItAtOnce() throws Exception {
        // With a story id and a single reader, the chooser skips its screen, makes that reader
        // current and passes the story on to MainActivity.
        Intent story = new Intent().putExtra(BaseActivity.INTENT_STORY_ID, "s-dragon");
        ProfilesActivity profiles = chooser(story, "Ana").get();

        MainActivity main = follow(profiles, MainActivity.class);
        assertNull(shown(profiles));
        assertEquals("s-dragon", main.getIntent().getStringExtra(BaseActivity.INTENT_STORY_ID));
        assertEquals("Ana", profileManager().getCurrentProfile().getProfileName());
    }

    @Test
    public void backWhileAFollowedStorysOnlyReaderLoadsLeavesAsFromTheChooser() throws Exception {
        Intent story = new Intent().putExtra(BaseActivity.INTENT_STORY_ID, "s-dragon");
        ProfilesActivity profiles = chooser(story, "Ana").get();
        // No fragment is ever shown, so the automatic choice begins during setup.
        assertNull(shown(profiles));

        // Backing out during that load finishes with RESULT_CANCELED, the same result as leaving
        // the chooser itself.
        profiles.onBackPressed();
        assertTrue(profiles.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profiles).getResultCode());
    }

    @Test
    public void theFirstReaderIsCreatedStepByStepAndSavedOnTheServer() throws Exception {
        // With no readers, the chooser offers the create-first button in place of a grid.
        final ProfilesActivity profiles = chooserOf();
        settle(() -> profiles.findViewById(R.id.create_first_profile_button).isShown());
        click(profiles, R.id.create_first_profile_button);
        at(profiles, CreateProfileFragment.class);
        // The title for a new reader; the edit flow in
        // aReaderEditedFromTheParentDashboardIsUpdatedOnTheServer shows a different one.
        assertEquals("Who is reading?", text(profiles, R.id.profile_flow_title));

        tap(profiles, "Age 7");
        assertFalse(visible(profiles, R.id.profile_next_btn));
        click(profiles, R.id.gender_girl_wrapper);
        assertTrue(visible(profiles, R.id.profile_next_btn));
        click(profiles, R.id.profile_next_btn);

        at(profiles, SelectAvatarFragment.class);
        assertFalse(visible(profiles, R.id.nextBtn));
        tap(profiles, "Red fox");
        assertTrue(checked(profiles, "Red fox"));
        click(profiles, R.id.nextBtn);

        at(profiles, AvatarNameFragment.class);
        // The name step prefills the chosen avatar's name.
        assertEquals("Red fox", text(profiles, R.id.avatar_name));
        typeName(profiles, "Mia");
        click(profiles, R.id.nextBtn);

        at(profiles, SelectInterestFragment.class);
        assertFalse(visible(profiles, R.id.nextBtn));
        tap(profiles, "Animals");
        tap(profiles, "Robots");
        click(profiles, R.id.nextBtn);

        at(profiles, ProfileCreatedFragment.class);
        settle(() -> profiles.findViewById(R.id.btn_done).isShown());
        assertEquals("Mia", text(profiles, R.id.profileName));
        // Only one reader exists, so index 0 is Mia.
        AMZNProfileSecureResponse mia = serverReaders().get(0);
        assertEquals(Arrays.asList("Mia", "7", "f"), Arrays.asList(mia.name, mia.age, mia.gender));
        // A TreeSet sorts the interests and drops duplicates, so the server's order does not
        // matter. The tapped labels "Animals" and "Robots" are stored as lowercase ids.
        assertEquals(Arrays.asList("animals", "robots"), new ArrayList<>(new TreeSet<>(mia.interests)));
        assertEquals(avatarUrl("Red fox"), serverAvatar(mia.profileId));

        click(profiles, R.id.btn_done);
        follow(profiles, MainActivity.class);
        // Done makes the new reader current by its server id before MainActivity opens.
        assertEquals(mia.profileId, profileManager().getCurrentProfile().getId());
    }

    @Test
    public void anotherReaderIsAddedAfterTheParentsCredentials() throws Exception {
        final ProfilesActivity profiles = chooserOf("Ana");
        // With a reader present, adding asks for the parent's sign-in first. It passes here
        // because no sign-in error is set; refusedCredentialsKeepTheChooserAndADebugBuildAsksNone
        // shows the refused case.
        tap(profiles, "Add a new reader");
        createThroughFlow(profiles, "Leo");
        assertEquals(2, serverNames().size());
        assertTrue(serverNames().containsAll(Arrays.asList("Ana", "Leo")));

        // Creating another from the done screen starts a fresh wizard: no age is checked and next
        // is hidden, so nothing carries over from Leo.
        click(profiles, R.id.btn_create_profile);
        at(profiles, CreateProfileFragment.class);
        assertFalse(visible(profiles, R.id.profile_next_btn));
        assertFalse(checked(profiles, "Age 7"));
    }

    @Test
    public void backAndCloseStepOutOfTheFlowAndTurningKeepsTheAgeAndGender() throws Exception {
        // The controller is kept so the activity can be rebuilt mid-flow.
        ActivityController<ProfilesActivity> controller = chooser(null);
        final ProfilesActivity before = controller.get();
        settle(() -> before.findViewById(R.id.create_first_profile_button).isShown());
        click(before, R.id.create_first_profile_button);
        at(before, CreateProfileFragment.class);
        tap(before, "Age 7");
        click(before, R.id.gender_girl_wrapper);

        // Age, gender and the visible next button survive the saved-state round trip.
        final ProfilesActivity profiles = rotate(controller).get();
        at(profiles, CreateProfileFragment.class);
        assertTrue(checked(profiles, "Age 7"));
        assertTrue(girlChecked(profiles));
        assertTrue(visible(profiles, R.id.profile_next_btn));

        click(profiles, R.id.profile_next_btn);
        at(profiles, SelectAvatarFragment.class);
        tap(profiles, "Red fox");
        click(profiles, R.id.nextBtn);
        at(profiles, AvatarNameFragment.class);
        // The flow's back button, the system back and the close button each step out: back goes
        // one step, and close on the first step returns to the chooser without saving anything.
        click(profiles, R.id.profile_flow_back_button);
        at(profiles, SelectAvatarFragment.class);
        profiles.onBackPressed();
        at(profiles, CreateProfileFragment.class);
        click(profiles, R.id.profile_flow_close_button);
        at(profiles, ChooseProfileFragment.class);
        settle(() -> profiles.findViewById(R.id.create_first_profile_button).isShown());
        assertTrue(serverReaders().isEmpty());
    }

    @Test
    public void aReaderEditedFromTheParentDashboardIsUpdatedOnTheServer() throws Exception {
        final ProfilesActivity profiles = chooserOf("Ana");
        // The only reader's id.
        String id = profileManager().getAvailableProfileIds().iterator().next();
        // Seeds age, gender and one interest directly on the server, so the edit flow has details
        // to prefill. The JSON fields are the ones serverReaders reads back.
        api().updateSecureProfileInformation(id,
                "{\"profileId\":\"" + id + "\",\"name\":\"Ana\",\"gender\":\"f\",\"age\":\"7\",\"interests\":[\"animals\"]}")
                .execute();
        settle(() -> profiles.findViewById(R.id.parent_dashboard_button).isShown());
        click(profiles, R.id.parent_dashboard_button);
        final ParentActivity parent = follow(profiles, ParentActivity.class);
        settle(() -> shown(parent) instanceof ParentDashboardCarouselFragment
                && parent.findViewById(R.id.parent_dashboard_edit_button) != null);
        click(parent, R.id.parent_dashboard_edit_button);
        // The edit button opens a dialog whose content holds a list. Clicking its first row, with
        // one reader, leads to editing Ana.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0));

        // The parent screen only starts an intent; the test builds the edit activity from it and
        // checks that the EDIT_PROFILE flag is set.
        Intent next = AppDriver.started(parent, ProfilesActivity.class);
        assertTrue(next.getBooleanExtra(ProfilesActivity.EDIT_PROFILE, false));
        ActivityController<ProfilesActivity> controller = Robolectric.buildActivity(ProfilesActivity.class, next).setup();
        at(controller.get(), CreateProfileFragment.class);
        // Turned before any change, to show the prefilled details survive a rebuild in edit mode
        // too.
        final ProfilesActivity edit = rotate(controller).get();
        at(edit, CreateProfileFragment.class);
        assertEquals("Change the reader's details", text(edit, R.id.profile_flow_title));
        assertTrue(checked(edit, "Age 7"));
        assertTrue(girlChecked(edit));
        assertTrue(visible(edit, R.id.profile_next_btn));

        tap(edit, "Age 9");
        click(edit, R.id.profile_next_btn);
        at(edit, SelectAvatarFragment.class);
        // Unlike a new reader, the avatar step's next is visible before any avatar is tapped.
        assertTrue(visible(edit, R.id.nextBtn));
        tap(edit, "Winged pig");
        click(edit, R.id.nextBtn);
        at(edit, AvatarNameFragment.class);
        // The name step prefills the reader's existing name, not the avatar's.
        assertEquals("Ana", text(edit, R.id.avatar_name));
        typeName(edit, "Anna");
        click(edit, R.id.nextBtn);
        at(edit, SelectInterestFragment.class);
        assertTrue(checked(edit, "Animals"));
        tap(edit, "Space");
        // a save that the server refuses keeps the edits on screen, to finish again
        sServer.failWith("POST /v2/profile/update", 500);
        try {
            click(edit, R.id.nextBtn);
            // The toast is waited for because the failed response arrives later; the step and the
            // tapped Space stay as they were.
            settle(() -> "Error saving profile, try again".equals(ShadowToast.getTextOfLatestToast()));
            at(edit, SelectInterestFragment.class);
            assertTrue(checked(edit, "Space"));
        } finally {
            // Status 0 clears the injected failure, so the retry below and later tests reach the
            // real handler.
            sServer.failWith("POST /v2/profile/update", 0);
        }
        click(edit, R.id.nextBtn);

        // A successful edit finishes the activity with RESULT_OK rather than showing the created
        // screen.
        settle(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        AMZNProfileSecureResponse anna = serverReaders().get(0);
        // The same id comes back, so the reader was updated in place. Age 9 and the new name are
        // saved, and the gender stays f because it was never changed.
        assertEquals(Arrays.asList(id, "Anna", "9", "f"), Arrays.asList(anna.profileId, anna.name, anna.age, anna.gender));
        assertEquals(Arrays.asList("animals", "space"), new ArrayList<>(new TreeSet<>(anna.interests)));
        assertEquals(avatarUrl("Winged pig"), serverAvatar(id));
    }

    @Test
    public void turningWhileANewReaderIsSavedSavesItOnce() throws Exception {
        ActivityController<ProfilesActivity> controller = chooser(null);
        final ProfilesActivity before = controller.get();
        settle(() -> before.findViewById(R.id.create_first_profile_button).isShown());
        click(before, R.id.create_first_profile_button);
        toSaveStep(before, "Mia");
        at(before, ProfileCreatedFragment.class);
        // allowRecreate is called before the recreate below.
        AppDriver.allowRecreate();
        // The saving progress is visible, so the save is still in flight when the activity is
        // rebuilt.
        assertTrue(visible(before, R.id.profile_saving_progress));

        // The rebuilt activity must show the finished save, and the server must hold exactly one
        // Mia, not a second copy made by the new activity.
        final ProfilesActivity profiles = controller.recreate().get();
        settle(() -> shown(profiles) instanceof ProfileCreatedFragment && profiles.findViewById(R.id.btn_done).isShown());
        assertEquals("Mia", text(profiles, R.id.profileName));
        assertEquals(Arrays.asList("Mia"), serverNames());
    }

    @Test
    public void backWhileANewReaderIsSavedShowsTheChooserWithIt() throws Exception {
        final ProfilesActivity profiles = chooserOf("Ana");
        tap(profiles, "Add a new reader");
        toSaveStep(profiles, "Leo");
        at(profiles, ProfileCreatedFragment.class);

        // Back while saving goes to the chooser at once.
        profiles.onBackPressed();
        at(profiles, ChooseProfileFragment.class);
        // the save goes on, and its answer comes to the screen that was left
        for (int i = 0; i < 200 && !serverNames().contains("Leo"); i++) {
            settle(() -> true);
        }
        Thread.sleep(300);
        settle(() -> true);
        assertTrue(cell(profiles, "Leo").isShown());
    }

    @Test
    public void anAvatarTheServerDoesNotDescribeCanBeChosen() throws Exception {
        final ProfilesActivity profiles = chooserOf();
        // Fetches the live settings, empties their avatar descriptions and installs them in the
        // cache, so no avatar has a name to match.
        AMZNSettingsResponse.AMZNSettings settings = new AMZNApiInterface(app(), () -> null).getSettingsInterface()
                .getAppSettings("Android").execute().body().data.settings;
        settings.avatarData.clear();
        app().getServerSettingsManager().getCachedServerSettings().setServerSettings(settings);

        click(profiles, R.id.create_first_profile_button);
        at(profiles, CreateProfileFragment.class);
        tap(profiles, "Age 7");
        click(profiles, R.id.gender_girl_wrapper);
        click(profiles, R.id.profile_next_btn);
        at(profiles, SelectAvatarFragment.class);
        final RecyclerView grid = (RecyclerView) profiles.findViewById(R.id.recycler_view);
        settle(() -> grid.getChildCount() > 0);
        // With no descriptions, cell can't find an avatar by label, so the first attached grid
        // child is clicked directly; avatarUrl would also fail here.
        assertTrue(grid.getChildAt(0).findViewById(R.id.avatar_container).performClick());
        click(profiles, R.id.nextBtn);
        at(profiles, AvatarNameFragment.class);
        typeName(profiles, "Mia");
        click(profiles, R.id.nextBtn);
        at(profiles, SelectInterestFragment.class);
        tap(profiles, "Animals");
        click(profiles, R.id.nextBtn);

        settle(() -> shown(profiles) instanceof ProfileCreatedFragment && profiles.findViewById(R.id.btn_done).isShown());
        assertEquals("Mia", text(profiles, R.id.profileName));
        assertEquals(Arrays.asList("Mia"), serverNames());
    }

    @Test
    public void afterSubscribingTheParentIsAskedOnceToAllowNotifications() throws Exception {
        final ProfilesActivity profiles = chooserOf();
        // The first prompt after subscribing is a custom dialog with pop_up_button; no alert
        // dialog exists until it is tapped.
        settle(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.pop_up_button) != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pop_up_button).performClick());

        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Allowing sends "on" for the user's directed id to the server and enables notifications
        // in the local user settings.
        assertTrue(prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        String directedId = app().getUserManager().getCurrentUser().getDirectedId();
        settle(() -> sServer.coppaNotification(directedId) != null);
        assertEquals("on", sServer.coppaNotification(directedId).get("notificationSetting").getAsString());
        assertTrue(app().getUserManager().getCurrentUserSettings().areNotificationsEnabled());

        // The reset makes any later alert visible. A new chooser from the same intent must show
        // none, so the parent is asked only once.
        ShadowAlertDialog.reset();
        final ProfilesActivity again = Robolectric.buildActivity(ProfilesActivity.class, profiles.getIntent()).setup().get();
        settle(() -> again.findViewById(R.id.create_first_profile_button).isShown());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aParentWhoLeftTheFirstRunUnansweredIsAskedAtTheNextStartAndMayRefuse() throws Exception {
        // The first-run prompt is left unanswered and that activity is torn down; resetting the
        // dialog shadow makes the next check see only new dialogs.
        ActivityController<ProfilesActivity> first = chooser(null);
        settle(() -> ShadowDialog.getLatestDialog() != null);
        first.pause().stop().destroy();
        ShadowDialog.reset();

        // Starts again from the app icon, through LauncherActivity, to reach the chooser the way a
        // real start does.
        Intent icon = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, icon).setup().get();
        final ProfilesActivity profiles = follow(launcher, ProfilesActivity.class);
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // This time the system alert is shown directly, without the custom dialog fragment tagged
        // "dialog".
        assertNull(profiles.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Refusing sends "off" and leaves notifications disabled locally.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick());

        String directedId = app().getUserManager().getCurrentUser().getDirectedId();
        settle(() -> sServer.coppaNotification(directedId) != null);
        assertEquals("off", sServer.coppaNotification(directedId).get("notificationSetting").getAsString());
        assertFalse(app().getUserManager().getCurrentUserSettings().areNotificationsEnabled());
    }

    // ---- the rules the flow rests on

    @Test
    public void aNameNeedsOneToTwentyCharacters() throws Exception {
        final ProfilesActivity profiles = chooserOf();
        click(profiles, R.id.create_first_profile_button);
        toNameStep(profiles);
        EditText name = (EditText) profiles.findViewById(R.id.avatar_name);

        // An empty name hides next.
        name.setText("");
        assertFalse(visible(profiles, R.id.nextBtn));
        // A blank name still shows next, and the click is refused with a toast.
        name.setText("   ");
        click(profiles, R.id.nextBtn);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        // Twenty-one letters, a to u, are refused on the editor's next action, and the step stays
        // on the name screen.
        name.setText("Abcdefghijklmnopqrstu");
        name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Name can only be at most 20 characters", ShadowToast.getTextOfLatestToast());
        settle(() -> true);
        assertTrue(shown(profiles) instanceof AvatarNameFragment);

        // Exactly twenty letters, a to t, are accepted, and the editor action alone moves on.
        name.setText("Abcdefghijklmnopqrst");
        name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        at(profiles, SelectInterestFragment.class);
    }

    @Test
    public void aNewReaderNeverTakesAnExistingName() throws Exception {
        final ProfilesActivity profiles = chooserOf("Red fox");
        tap(profiles, "Add a new reader");
        toNameStep(profiles);
        // The prefilled avatar name is taken by an existing reader, so a space and a 2 are
        // appended.
        assertEquals("Red fox 2", text(profiles, R.id.avatar_name));

        typeName(profiles, "Red fox");
        click(profiles, R.id.nextBtn);
        at(profiles, SelectInterestFragment.class);
        tap(profiles, "Animals");
        click(profiles, R.id.nextBtn);
        settle(() -> profiles.findViewById(R.id.btn_done) != null && profiles.findViewById(R.id.btn_done).isShown());
        // A typed name that is taken is saved with a 2 and no space, so both readers can be told
        // apart on the server.
        assertEquals("Red fox2", text(profiles, R.id.profileName));
        List<String> names = serverNames();
        assertEquals(2, names.size());
        assertTrue(names.containsAll(Arrays.asList("Red fox", "Red fox2")));
    }

    @Test
    public void thirtyReadersAreTheLimit() throws Exception {
        // Twenty-nine seeded readers; the reader created below brings the account to thirty.
        String[] names = new String[29];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Kid " + i;
        }
        final ProfilesActivity profiles = chooserOf(names);
        RecyclerView grid = (RecyclerView) profiles.findViewById(R.id.recycler_view);
        settle(() -> grid.getChildCount() > 0);
        // The add cell sits after all readers, so the grid is scrolled to it before cell can find
        // it.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        tap(profiles, "Add a new reader");
        createThroughFlow(profiles, "Zoe");
        assertEquals(30, serverNames().size());

        // At thirty readers, asking for another shows the limit dialog and stays on the created
        // screen; no reader is added.
        click(profiles, R.id.btn_create_profile);
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(limit.isShowing());
        assertEquals("Reader Limit", shadowOf(limit).getTitle().toString());
        assertTrue(shown(profiles) instanceof ProfileCreatedFragment);
        assertEquals(30, serverNames().size());

        // on the chooser too; after OK its readers are back and one can be chosen
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        profiles.onBackPressed();
        settle(() -> shown(profiles) instanceof ChooseProfileFragment && profiles.findViewById(R.id.profiles_content).isShown());
        final RecyclerView chooser = (RecyclerView) profiles.findViewById(R.id.recycler_view);
        chooser.scrollToPosition(chooser.getAdapter().getItemCount() - 1);
        tap(profiles, "Add a new reader");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != limit && again.isShowing());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !again.isShowing());
        assertTrue(profiles.findViewById(R.id.profiles_content).isShown());
        // After OK the chooser shows its readers again, with the add cell still marked checked.
        assertTrue(checked(profiles, "Add a new reader"));
        View last = cell(profiles, "Add a new reader");
        // The cell just before the add cell is the last reader shown; choosing it must make it
        // current.
        String name = ((TextView) chooser.getChildAt(chooser.indexOfChild(last) - 1).findViewById(R.id.profileName)).getText().toString();
        tap(profiles, name);
        follow(profiles, MainActivity.class);
        assertEquals(name, profileManager().getCurrentProfile().getProfileName());
    }

    @Test
    public void refusedCredentialsKeepTheChooserAndADebugBuildAsksNone() throws Exception {
        ActivityController<ProfilesActivity> controller = chooser(null, "Ana");
        final ProfilesActivity profiles = controller.get();
        // Makes the next sign-in fail as cancelled.
        MAPAccountManager.setNextSigninError(MAPAccountManager.RegistrationError.CANCELLED);
        tap(profiles, "Add a new reader");
        // the sign-in screen covers the chooser while the parent is asked, and goes away refused
        settle(() -> ShadowLog.getLogsForTag("LoginLifecycleManager").stream()
                .anyMatch(log -> log.msg.contains("PROFILES_CREATE FAIL")));
        controller.pause().resume();
        settle(() -> profiles.findViewById(R.id.profiles_content).isShown());
        assertTrue(shown(profiles) instanceof ChooseProfileFragment);

        // In a debuggable build, adding skips the parent's sign-in, so the set error is never hit
        // and the wizard opens.
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MAPAccountManager.setNextSigninError(MAPAccountManager.RegistrationError.CANCELLED);
        try {
            tap(profiles, "Add a new reader");
            at(profiles, CreateProfileFragment.class);
        } finally {
            // Clears the sign-in error and the debug flag, so later tests run as a release build
            // with sign-in allowed.
            MAPAccountManager.setNextSigninError(null);
            app().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }
}
