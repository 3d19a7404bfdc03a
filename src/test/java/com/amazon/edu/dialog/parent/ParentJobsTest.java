/*
 * Drives ParentActivity through Robolectric: each test saves children on a shared server, opens
 * the dashboard from the profile chooser, and then works the carousel, its edit menu, the settings
 * and the screens it starts. The tests hold the activity's ActivityController themselves, so they
 * can stop it, restart it and hand it results the way the system would when another screen opens
 * and finishes. Carousel helpers find the current page through the ViewPager's fragment tags and
 * move it with synthetic touch events. runTasksUntil steps the main looper one task at a time to
 * catch short-lived states, such as the loading page, that settle could pass over. After UI
 * actions, the call helper reads the server's own view, such as which profiles remain or what name
 * was saved.
 */
package com.amazon.edu.dialog.parent;

import static com.amazon.edu.dialog.AppDriver.app;
import static com.amazon.edu.dialog.AppDriver.click;
import static com.amazon.edu.dialog.AppDriver.createProfile;
import static com.amazon.edu.dialog.AppDriver.settle;
import static com.amazon.edu.dialog.AppDriver.shown;
import static com.amazon.edu.dialog.AppDriver.started;
import static com.amazon.edu.dialog.AppDriver.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.amazon.edu.dialog.AppDriver;
import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.login.LauncherActivity;
import com.amazon.edu.dialog.login.fragments.LoadingFragment;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.v2.parent.AMZNParentDashboardResponse;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfile;
import com.amazon.edu.dialog.parent.fragments.CarouselItemFragment;
import com.amazon.edu.dialog.parent.fragments.CreateProfileCarouselItemFragment;
import com.amazon.edu.dialog.parent.fragments.ParentDashboardCarouselFragment;
import com.amazon.edu.dialog.parent.fragments.ParentSettingsFragment;
import com.amazon.edu.dialog.parent.fragments.StorytimeCarouselItemFragment;
import com.amazon.edu.dialog.profiles.ProfilesActivity;
import com.amazon.edu.dialog.profiles.fragments.AvatarNameFragment;
import com.amazon.edu.dialog.profiles.fragments.ChooseProfileFragment;
import com.amazon.edu.dialog.profiles.fragments.CreateProfileFragment;
import com.amazon.edu.dialog.profiles.fragments.ProfileCreatedFragment;
import com.amazon.edu.dialog.profiles.fragments.SelectAvatarFragment;
import com.amazon.edu.dialog.profiles.fragments.SelectInterestFragment;
import com.amazon.edu.dialog.settings.TermsChooserFragment;
import com.amazon.edu.dialog.settings.TermsFragment;
import com.amazon.edu.dialog.story.StoryDetailActivity;
import com.amazon.edu.dialog.story.fragments.ReadStoryFragment;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import retrofit2.Call;
import server.ReplacementServer;

/** The parent dashboard and its settings, reached from the chooser's parent-dashboard button, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ParentJobsTest {

    private static ReplacementServer sServer;

    /**
     * Set by children(), and reused by chooser() to start the profile screen.
     */
    private Intent mProfilesIntent;
    /**
     * Built after subscribing, so its requests act on the subscribed account's data.
     */
    private AMZNApiInterface mApi;
    /**
     * Set by startDashboard, or by the tests that build the activity themselves; the helpers that
     * change the lifecycle go through it.
     */
    private ActivityController<ParentActivity> mController;
    private ParentActivity mParent;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.stopServer(sServer);
    }

    /**
     * Unlike a plain body read, this fails the test on any error envelope before the data is
     * returned.
     */
    private static <T> T call(Call<AMZNResponse<T>> call) throws IOException {
        AMZNResponse<T> body = call.execute().body();
        assertNull(body.error);
        return body.data;
    }

    /** Subscribes and saves the named children of the account on the server. */
    private List<String> children(String... names) throws Exception {
        mProfilesIntent = subscribe(null);
        mApi = new AMZNApiInterface(app(), () -> "token");
        List<String> ids = new ArrayList<>();
        for (String name : names) {
            // Gender follows the first letter: "Ben" is saved as "m", and "Ana" or "Cleo" as "f".
            ids.add(createProfile(name, "7", name.startsWith("B") ? "m" : "f"));
        }
        return ids;
    }

    private ProfilesActivity chooser() throws Exception {
        final ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, mProfilesIntent).setup().get();
        // The chooser counts as ready only once the parent-dashboard button is visible.
        settle(() -> profiles.findViewById(R.id.parent_dashboard_button).isShown());
        return profiles;
    }

    /** The chooser's parent-dashboard button, credentials confirmed: the loading page, then the carousel. */
    private void openDashboard() throws Exception {
        ProfilesActivity profiles = chooser();
        click(profiles, R.id.parent_dashboard_button);
        // started returns the intent the chooser fired, and the activity is then built here under
        // this test's own controller.
        startDashboard(started(profiles, ParentActivity.class));
        settle(() -> shown(mParent) instanceof ParentDashboardCarouselFragment && page() != null);
    }

    private void startDashboard(Intent intent) {
        // Only onCreate runs first, so the loading page can be caught before start and resume let
        // the dashboard data replace it.
        mController = Robolectric.buildActivity(ParentActivity.class, intent).create();
        mParent = mController.get();
        // Steps task by task rather than settling, because a settle could run straight past the
        // loading page.
        runTasksUntil(() -> shown(mParent) != null);
        assertTrue(shown(mParent) instanceof LoadingFragment);
        // The rest of the lifecycle runs in the system's order once the loading page is confirmed.
        mController.start().postCreate(null).resume().visible();
    }

    /**
     * Runs the app a task at a time until {@code done}, the clock moving on: a layout pass that a window has asked
     * for holds the other tasks until its frame comes.
     */
    private static void runTasksUntil(BooleanSupplier done) {
        for (int tasks = 0; !done.getAsBoolean(); tasks++) {
            // Caps the loop at 1000 tasks, so a condition that never comes true fails the test
            // instead of hanging.
            assertTrue(tasks < 1000);
            // Moving the clock 1 ms per task lets delayed tasks, such as a frame callback, come
            // due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private void openSettings() throws Exception {
        click(mParent, R.id.toolbar_dashboard_settings);
        settle(() -> shown(mParent) instanceof ParentSettingsFragment);
        assertEquals("Settings", text(mParent.findViewById(R.id.toolbarWrapper), R.id.toolbar_dashboard_title));
    }

    private ViewPager pager() {
        // Returns null until the carousel fragment has inflated its layout.
        return (ViewPager) mParent.findViewById(R.id.carousel);
    }

    /** The page the carousel shows. */
    private Fragment page() {
        ViewPager pager = pager();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; with pager
        // id 42 at item 3 the tag is "android:switcher:42:3". The lookup goes through the shown
        // fragment's child manager because the pager lives inside that fragment.
        return pager == null ? null : shown(mParent).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
    }

    /** Drags the carousel a page to the left (forwards) with a finger and waits until it has settled on a page of the type. */
    private Fragment swipeTo(final Class<? extends Fragment> type) throws Exception {
        ViewPager pager = pager();
        // The drag runs from 80% to 20% of the width at mid-height: with a width of 1000 it goes
        // from x 800 to 200 in ten moves of 60 px, 20 ms apart, and lifts at 220 ms.
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.8f;
        float to = pager.getWidth() * 0.2f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, to, y, 0));
        // The wait ends only on a page of the type, with its view laid out and the current item at
        // least 2 and below count minus 2; with 8 pages that means items 2 to 5.
        settle(() -> type.isInstance(page()) && pageView() != null
                && pager().getCurrentItem() >= 2 && pager().getCurrentItem() < pager().getAdapter().getCount() - 2);
        return page();
    }

    /** The view of the page in sight. */
    private View pageView() {
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A width above zero skips views not yet measured, and a left edge equal to the
            // pager's scrollX picks the one in sight.
            if (child.getWidth() > 0 && child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        return null;
    }

    /** Draws the screen, as a device does each frame (a smooth scroll moves on as it is drawn). */
    private boolean drawn() {
        View decor = mParent.getWindow().getDecorView();
        // Drawing the decor view onto an off-screen bitmap of its own size runs computeScroll,
        // which moves a smooth scroll on by one step.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // Always true, so it can sit in a settle condition and draw once per check.
        return true;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Swipes forwards until the carousel shows a page of the type (a child's page: that child's) and gives its view. */
    private View pageOf(Class<? extends Fragment> type, String child) throws Exception {
        settle(() -> page() != null && pageView() != null);
        // && binds tighter than ||, so swiping goes on while the page is of the wrong type, or a
        // child is named and the page shows another name.
        for (int swipes = 0; !type.isInstance(page()) || child != null
                && !child.equals(text(pageView(), R.id.parent_dashboard_profile_name)); swipes++) {
            // The carousel is given at most one swipe per page before the test fails.
            assertTrue(swipes < pager().getAdapter().getCount());
            // Fragment.class accepts any page, so each pass moves exactly one page on.
            swipeTo(Fragment.class);
        }
        final View view = pageView();
        if (child != null) {
            // For a child's page, the view is returned only after its share button is shown.
            settle(() -> view.findViewById(R.id.parent_dashboard_share).isShown());
        }
        return view;
    }

    /** The intent of the next activity started from the dashboard; the dashboard is left for it. */
    private Intent leaveDashboardFor(Class<?> type) throws Exception {
        Intent intent = started(mParent, type);
        // Pausing and stopping the dashboard mirrors what the system does when the new screen
        // covers it.
        mController.pause().stop();
        return intent;
    }

    /** Back on the dashboard from the screen it started, with the answer that screen finished with. */
    private void returnFrom(final Activity other, Intent request) throws Exception {
        // Waits until the other screen has finished, then replays the system's order: restart, the
        // result to onActivityResult, then resume.
        settle(other::isFinishing);
        mController.restart();
        shadowOf(mParent).receiveResult(request, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        mController.resume();
    }

    private ListView editMenu(View childPage) {
        assertTrue(childPage.findViewById(R.id.parent_dashboard_edit_button).performClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // The menu's list is the first child of the dialog's content view.
        return (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void choose(ListView list, int position) {
        // Clicks through the adapter's own view for that row and uses the position as the item id
        // as well.
        assertTrue(list.performItemClick(list.getAdapter().getView(position, null, list), position, position));
    }

    /** Pencil, "Delete Profile", then the confirmation's Delete button. */
    private void deleteFrom(View childPage) throws Exception {
        ListView menu = editMenu(childPage);
        // The row's label is checked before it is clicked, so a reordered menu fails here rather
        // than deleting the wrong thing.
        assertEquals("Delete Profile", text(menu.getAdapter().getView(1, null, menu), R.id.text));
        choose(menu, 1);
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.delete_profile_confirm) != null);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.delete_profile_confirm).performClick());
    }

    private List<String> serverProfiles() throws IOException {
        List<String> ids = new ArrayList<>();
        // Asks the server for the current user's profiles, giving their ids in the server's order.
        for (AMZNProfile profile : call(mApi.getProfileInterface().getProfilesForUser(app().getUserManager().getCurrentUser().getId())).profiles) {
            ids.add(profile.id);
        }
        return ids;
    }

    private static View item(final Activity activity, final int position) throws Exception {
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        settle(() -> grid.getChildCount() > position);
        View item = grid.getChildAt(position);
        // Falls back to the whole row when it has no avatar_container.
        return item.findViewById(R.id.avatar_container) != null ? item.findViewById(R.id.avatar_container) : item;
    }

    /** The profile wizard from the avatar on: the second avatar, the name, the first interest. */
    private static void avatarNameAndInterests(final ProfilesActivity profiles, String name) throws Exception {
        settle(() -> shown(profiles) instanceof SelectAvatarFragment);
        // The second avatar and the first interest are clicked, each followed by Next.
        assertTrue(item(profiles, 1).performClick());
        click(profiles, R.id.nextBtn);
        settle(() -> shown(profiles) instanceof AvatarNameFragment);
        ((EditText) profiles.findViewById(R.id.avatar_name)).setText(name);
        click(profiles, R.id.nextBtn);
        settle(() -> shown(profiles) instanceof SelectInterestFragment);
        assertTrue(item(profiles, 0).performClick());
        click(profiles, R.id.nextBtn);
    }

    @Test
    public void carouselShowsEachChildsFiguresThenTheAddAndStorytimePages() throws Exception {
        // Progress and a favourite are saved through the API before the dashboard opens, and the
        // server's own figures become the expected values.
        String cleo = children("Cleo").get(0);
        call(mApi.getProgressInterface().updateReadingProgress(cleo, "s-dragon", 100));
        call(mApi.getProgressInterface().updateReadingProgress(cleo, "s-moon", 50));
        call(mApi.getFavoriteStoryInterface().setStoryAsFavorite(cleo, "s-robot"));
        AMZNParentDashboardResponse figures = call(mApi.getParentDashboardInterface().get(cleo));

        openDashboard();
        View child = pageOf(CarouselItemFragment.class, "Cleo");
        TableLayout table = (TableLayout) child.findViewById(R.id.parent_dashboard_stat_table);
        // The table has exactly one row per metric, three in all, with the name in the first cell
        // and the value in the second.
        assertEquals(3, table.getChildCount());
        for (int i = 0; i < 3; i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            assertEquals(figures.metrics.get(i).name, ((TextView) row.getChildAt(0)).getText().toString());
            assertEquals(figures.metrics.get(i).value, ((TextView) row.getChildAt(1)).getText().toString());
        }
        assertTrue(Integer.parseInt(figures.metrics.get(0).value) > 0);
        ViewGroup history = (ViewGroup) child.findViewById(R.id.parent_dashboard_history);
        // The history holds two stories, in this order.
        assertEquals(2, history.getChildCount());
        assertEquals("Lost on the Moon", text(history.getChildAt(0), R.id.parent_dashboard_history_story_name));
        assertEquals("Robot Goes to School", text(history.getChildAt(1), R.id.parent_dashboard_history_story_name));

        ScrollView scroll = (ScrollView) child;
        // The child's page is scrolled down before swiping away, to check that it is back at the
        // top on return.
        scroll.scrollTo(0, 200);
        assertTrue(scroll.getScrollY() > 0);
        swipeTo(CreateProfileCarouselItemFragment.class);
        // Frames are drawn until the smooth scroll has brought the page back to 0.
        settle(() -> drawn() && scroll.getScrollY() == 0);
        swipeTo(StorytimeCarouselItemFragment.class);
    }

    @Test
    public void shareTheReportSetTheFontAndReReadAStory() throws Exception {
        String cleo = children("Cleo").get(0);
        call(mApi.getProgressInterface().updateReadingProgress(cleo, "s-dragon", 100));
        // The word count shown in the share text is the server's metric 0.
        String words = call(mApi.getParentDashboardInterface().get(cleo)).metrics.get(0).value;
        openDashboard();
        View child = pageOf(CarouselItemFragment.class, "Cleo");

        assertTrue(child.findViewById(R.id.parent_dashboard_share).performClick());
        // Share starts a chooser that wraps an ACTION_SEND intent whose text includes the word
        // count.
        Intent chooser = shadowOf(mParent).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("read " + words + " words"));

        CompoundButton font = (CompoundButton) child.findViewById(R.id.parent_dashboard_dyslexic_switch);
        assertFalse(font.isChecked());
        font.performClick();
        assertTrue(font.isChecked());
        PersistentProfileSettingsModel stored = new PersistentProfileSettingsModel(app());
        // Settings are stored per profile, so Cleo is selected before reading whether the font
        // override was saved.
        stored.setCurrentProfileId(cleo);
        assertTrue(stored.isFontOverrideEnabled());

        ViewGroup history = (ViewGroup) child.findViewById(R.id.parent_dashboard_history);
        assertEquals("The Dragon Who Loved Pancakes", text(history.getChildAt(0), R.id.parent_dashboard_history_story_name));
        assertTrue(history.getChildAt(0).findViewById(R.id.parent_dashboard_history_wrapper).performClick());
        // Tapping a history row leaves the dashboard for the story screen with that story's id.
        Intent read = leaveDashboardFor(StoryDetailActivity.class);
        assertEquals("s-dragon", read.getStringExtra("STORY_ID"));
        assertEquals("Demo", app().getUserManager().getCurrentProfileManager().getCurrentProfile().getId());
        final StoryDetailActivity reader = Robolectric.buildActivity(StoryDetailActivity.class, read).setup().get();
        settle(() -> shown(reader) instanceof ReadStoryFragment);
    }

    @Test
    public void editAChild() throws Exception {
        String cleo = children("Cleo").get(0);
        openDashboard();
        ListView menu = editMenu(pageOf(CarouselItemFragment.class, "Cleo"));
        assertEquals("Edit Profile", text(menu.getAdapter().getView(0, null, menu), R.id.text));
        choose(menu, 0);

        Intent edit = leaveDashboardFor(ProfilesActivity.class);
        // The edit menu item starts the profiles screen with the EDIT_PROFILE flag set.
        assertTrue(edit.getBooleanExtra("EDIT_PROFILE", false));
        final ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, edit).setup().get();
        settle(() -> shown(profiles) instanceof CreateProfileFragment);
        click(profiles, R.id.profile_next_btn);
        avatarNameAndInterests(profiles, "Cleo Rose");
        returnFrom(profiles, edit);

        // The new name is saved on the server before the carousel shows it.
        assertEquals("Cleo Rose", call(mApi.getProfileInterface().getSecureProfileInformation(cleo)).name);
        settle(() -> shown(mParent) instanceof ParentDashboardCarouselFragment);
        pageOf(CarouselItemFragment.class, "Cleo Rose");
    }

    @Test
    public void deleteAChild() throws Exception {
        List<String> ids = children("Ana", "Ben");
        openDashboard();
        // 2 children plus 2 + 4 other pages; after one child is deleted the count is 1 + 2 + 4.
        assertEquals(2 + 2 + 4, pager().getAdapter().getCount());
        deleteFrom(pageOf(CarouselItemFragment.class, "Ben"));

        settle(() -> pager() != null && pager().getAdapter().getCount() == 1 + 2 + 4);
        assertEquals(Collections.singletonList(ids.get(0)), serverProfiles());
        // The deleted child is gone from the app's own profile set as well as from the server.
        assertEquals(Collections.singleton(ids.get(0)), app().getUserManager().getCurrentProfileManager().getAvailableProfileIds());
        pageOf(CarouselItemFragment.class, "Ana");
    }

    @Test
    public void addAChildAndOpenTheStorytimeSkill() throws Exception {
        children("Cleo");
        openDashboard();
        assertTrue(pageOf(CreateProfileCarouselItemFragment.class, null).findViewById(R.id.create_profile_button).performClick());

        Intent create = leaveDashboardFor(ProfilesActivity.class);
        // The add page starts the profiles screen with the CREATE_PROFILE_PARENT flag set.
        assertTrue(create.getBooleanExtra("CREATE_PROFILE_PARENT", false));
        final ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, create).setup().get();
        settle(() -> shown(profiles) instanceof CreateProfileFragment);
        assertTrue(item(profiles, 2).performClick());
        click(profiles, R.id.gender_girl_wrapper);
        click(profiles, R.id.profile_next_btn);
        avatarNameAndInterests(profiles, "Dara");
        settle(() -> shown(profiles) instanceof ProfileCreatedFragment && profiles.findViewById(R.id.btn_done).isShown());
        // Back from the finished page ends the profile screen, which returns to the dashboard.
        profiles.onBackPressed();
        returnFrom(profiles, create);

        assertEquals(2, serverProfiles().size());
        // The new child adds exactly one page.
        settle(() -> pager() != null && pager().getAdapter().getCount() == 2 + 2 + 4);
        pageOf(CarouselItemFragment.class, "Dara");

        assertTrue(pageOf(StorytimeCarouselItemFragment.class, null).findViewById(R.id.storytime_skill_button).performClick());
        Intent skill = shadowOf(mParent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, skill.getAction());
        // The Storytime button opens an ACTION_VIEW intent for a web address.
        assertTrue(skill.getDataString().startsWith("https://www.amazon.com/"));
    }

    @Test
    public void settingsNotificationsTermsBuildNumberAndBack() throws Exception {
        children("Cleo");
        openDashboard();
        openSettings();
        final String account = app().getUserManager().getCurrentUser().getDirectedId();
        CompoundButton notifications = (CompoundButton) mParent.findViewById(R.id.notifications_switch);
        // The expected state is the opposite of the current one, so the check holds whichever way
        // the switch starts.
        final boolean on = !notifications.isChecked();
        notifications.performClick();
        assertEquals(on, app().getUserManager().getCurrentUserSettings().areNotificationsEnabled());
        // The server must receive the new setting as "on" or "off".
        settle(() -> sServer.coppaNotification(account) != null
                && (on ? "on" : "off").equals(sServer.coppaNotification(account).get("notificationSetting").getAsString()));
        assertEquals("Build: 1.0", text(mParent.findViewById(R.id.flContent), R.id.settings_build_number));

        click(mParent, R.id.terms_link);
        settle(() -> shown(mParent) instanceof TermsChooserFragment);
        ListView documents = (ListView) mParent.findViewById(R.id.terms_list);
        // The third document listed is the Privacy Notice, whose web view loads the terms URL with
        // that document's id.
        assertEquals("Privacy Notice", documents.getAdapter().getItem(2));
        choose(documents, 2);
        settle(() -> shown(mParent) instanceof TermsFragment);
        View terms = mParent.findViewById(R.id.flContent);
        assertEquals("Privacy Notice", text(terms, R.id.terms_title));
        assertEquals("https://docs.example/terms?documentId=privacy_notice",
                shadowOf((WebView) terms.findViewById(R.id.terms_web_view)).getLastLoadedUrl());

        // Closing the terms and pressing back walks the stack back through the chooser, the
        // settings and the carousel; one more back finishes the activity.
        assertTrue(terms.findViewById(R.id.toolbar_dashboard_close).performClick());
        settle(() -> shown(mParent) instanceof TermsChooserFragment);
        mParent.onBackPressed();
        settle(() -> shown(mParent) instanceof ParentSettingsFragment);
        mParent.onBackPressed();
        settle(() -> shown(mParent) instanceof ParentDashboardCarouselFragment && page() != null);
        assertTrue(mParent.findViewById(R.id.toolbar_dashboard_settings).isShown());
        mParent.onBackPressed();
        assertTrue(mParent.isFinishing());
    }

    @Test
    public void clearTheCacheAndLogOut() throws Exception {
        // Must run before the dashboard loads any image, so the cache below belongs to this test.
        forgetEarlierGlide();
        children("Cleo");
        openDashboard();
        // The app's cache directory holds Glide's default disk cache, under this name.
        final File images = new File(app().getCacheDir(), "image_manager_disk_cache");
        pageOf(CarouselItemFragment.class, "Cleo");
        settle(() -> cached(images) > 0);
        openSettings();
        click(mParent, R.id.clear_cache_settings);
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.clear_cache_confirm) != null);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.clear_cache_confirm).performClick());
        // Confirming the dialog empties the cache and closes the dialog.
        settle(() -> cached(images) == 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        click(mParent, R.id.log_out);
        started(mParent, LauncherActivity.class);
        // Logging out returns to the launcher with no account left signed in.
        assertNull(new MAPAccountManager(app()).getAccount());
    }

    /** Glide and its disk cache live as long as the app's process; here they outlive a test: forget an earlier test's. */
    private static void forgetEarlierGlide() throws Exception {
        // Glide's tearDown is private and static, so it is reached by reflection; the next use
        // then builds a new Glide.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        // DiskLruCacheWrapper holds a static instance in its wrapper field; clearing it makes the
        // next cache open afresh on this test's directory.
        Field diskCache = DiskLruCacheWrapper.class.getDeclaredField("wrapper");
        diskCache.setAccessible(true);
        diskCache.set(null, null);
    }

    /** The files Glide keeps on disk, its journal aside. */
    private static int cached(File directory) {
        // Skips names starting with "journal", such as "journal" and "journal.bkp"; listFiles
        // answers null when the directory does not exist, and that counts as 0.
        File[] files = directory.listFiles((dir, name) -> !name.startsWith("journal"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void aDashboardRequestThatFailsClosesTheDashboard() throws Exception {
        String cleo = children("Cleo").get(0);
        ProfilesActivity profiles = chooser();
        click(profiles, R.id.parent_dashboard_button);
        Intent dashboard = started(profiles, ParentActivity.class);
        call(mApi.getProfileInterface().deleteProfile(cleo));  // another device of the family deletes the child meanwhile
        // The dashboard starts after the child is gone, so its figures request fails.
        startDashboard(dashboard);
        settle(mParent::isFinishing);
        // The failure shows a toast and finishes the activity with the loading page still shown.
        assertEquals("Error loading Parent Dashboard", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(mParent) instanceof LoadingFragment);
    }

    @Test
    public void turningTheScreenWhileTheDashboardsLoadStillShowsThem() throws Exception {
        children("Cleo");
        ProfilesActivity profiles = chooser();
        click(profiles, R.id.parent_dashboard_button);
        Intent dashboard = started(profiles, ParentActivity.class);
        // The activity is built as in startDashboard, but it is saved and destroyed while still
        // loading, as a screen turn does.
        mController = Robolectric.buildActivity(ParentActivity.class, dashboard).create();
        runTasksUntil(() -> shown(mController.get()) != null);
        assertTrue(shown(mController.get()) instanceof LoadingFragment);
        Bundle state = new Bundle();
        mController.start().postCreate(null).resume().pause().stop().saveInstanceState(state).destroy();

        // Rebuilt from the saved state, the activity still reaches the carousel and a page.
        mController = Robolectric.buildActivity(ParentActivity.class, dashboard).setup(state);
        mParent = mController.get();
        settle(() -> shown(mParent) instanceof ParentDashboardCarouselFragment && page() != null);
    }

    @Test
    public void aChildsFiguresThatFailAfterTheDashboardIsClosedAreDropped() throws Exception {
        children("Cleo");
        openDashboard();
        assertTrue(pageOf(CreateProfileCarouselItemFragment.class, null).findViewById(R.id.create_profile_button).performClick());
        Intent create = leaveDashboardFor(ProfilesActivity.class);
        // The profile is created and then deleted straight on the server, so the page the app
        // builds for it asks for figures that no longer exist.
        String dara = createProfile("Dara", "7", "f");
        call(mApi.getProfileInterface().deleteProfile(dara));  // another device of the family deletes the new child meanwhile
        mController.restart();
        // RESULT_OK is handed back with no data, as the create screen would.
        shadowOf(mParent).receiveResult(create, Activity.RESULT_OK, null);
        mController.resume();

        // the app runs a task at a time, the clock moving on, until Dara's page has asked for her figures;
        // the parent closes the dashboard before the answer comes
        runTasksUntil(() -> showsPageOf("Dara"));
        mParent.onBackPressed();
        assertTrue(mParent.isFinishing());
        // The activity is destroyed before the failed answer arrives.
        mController.pause().stop().destroy();
        // The late failure is logged as "Activity has detached" by BaseFragment, not shown on a
        // screen that is gone.
        settle(() -> ShadowLog.getLogsForTag("BaseFragment").stream().anyMatch(log -> "Activity has detached".equals(log.msg)));
    }

    private boolean showsPageOf(String child) {
        ViewPager pager = pager();
        // Checks every page the pager holds, not only the one in sight, and answers false while
        // the pager is null.
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            View name = pager.getChildAt(i).findViewById(R.id.parent_dashboard_profile_name);
            if (name != null && child.equals(((TextView) name).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void deletingTheLastChildLeavesTheAddAndStorytimePages() throws Exception {
        children("Cleo");
        openDashboard();
        deleteFrom(pageOf(CarouselItemFragment.class, "Cleo"));
        // With no children left, only the add and Storytime pages remain.
        settle(() -> pager() != null && pager().getAdapter().getCount() == 2);
        assertTrue(serverProfiles().isEmpty());
        assertTrue(app().getUserManager().getCurrentProfileManager().getAvailableProfileIds().isEmpty());
        settle(() -> page() instanceof CreateProfileCarouselItemFragment);
    }

    @Test
    public void cancellingTheCredentialsPromptStaysOnTheChooser() throws Exception {
        children("Cleo");
        ProfilesActivity profiles = chooser();
        // The next sign-in is made to fail as cancelled, before the button asks for the parent's
        // credentials.
        MAPAccountManager.setNextSigninError(MAPAccountManager.RegistrationError.CANCELLED);
        click(profiles, R.id.parent_dashboard_button);
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(profiles.getString(R.string.error_sign_in_failed), ShadowToast.getTextOfLatestToast());
        // No activity is started; the sign-in error toast is shown and the chooser stays on
        // screen.
        assertNull(shadowOf(profiles).getNextStartedActivity());
        assertTrue(shown(profiles) instanceof ChooseProfileFragment);
    }
}
