/*
 * Launches LauncherActivity through the package's launch intent under Robolectric, against a
 * ReplacementServer shared by the class, and follows the start through weblab sync, sign-in,
 * purchase and the hand-off to profiles. Tests choose outcomes before clicking: weblab treatments
 * on the server, PurchasingService.setNextPurchaseStatus, MAPAccountManager.setNextSigninError,
 * server failures through failWith, and no active network. settle() pumps the main looper until a
 * condition holds or 20 seconds pass. Results are read from the fragment in R.id.flContent, the
 * latest toast, the app state model and the next started activity.
 */
package com.amazon.edu.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.base.BaseActivity;
import com.amazon.edu.dialog.lib.CirclePageIndicator;
import com.amazon.edu.dialog.login.fragments.LauncherFragment;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.identity.auth.device.api.MAPAccountManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/** The app's start through LauncherActivity as the manifest starts it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * The weblab whose treatment decides which launcher buttons are shown; tests assign it before
     * launching.
     */
    private static final String RAPIDS_FREE = "RAPIDS_ANDROID_158670";

    private static ReplacementServer sServer;

    /**
     * The base URL must be set before the first launch, since the application is created with the
     * activity and makes its requests straight away.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        sServer = ReplacementServer.start();
        System.setProperty(AMZNApiInterface.BASE_URL_PROPERTY, sServer.httpUrl());
        sServer.pointWeblabAndMetricsHere();
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(AMZNApiInterface.BASE_URL_PROPERTY);
        sServer.stop();
    }

    /**
     * The next test's application asks for its treatments before the test assigns any: it must find none,
     * as the client keeps the first treatment it gets for ten minutes.
     */
    @After
    public void forgetTreatments() {
        sServer.weblab().clearAssignments();
    }

    /**
     * Asserts that the manifest's launch intent targets LauncherActivity, merges any extras into
     * it, and runs setup() to create, start and resume the activity.
     */
    private static ActivityController<LauncherActivity> launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    private static LauncherActivity launchToLauncherFragment() throws InterruptedException {
        // Start work happens in the background, so the launcher fragment is waited for rather than
        // expected right after setup.
        final LauncherActivity activity = launch(null).get();
        settle(() -> shown(activity) instanceof LauncherFragment);
        return activity;
    }

    private static Fragment shown(LauncherActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /**
     * performClick returns true only when a click listener is attached, so this also checks that
     * the button is wired.
     */
    private static void click(LauncherActivity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Runs the main looper, waiting for the background work, until the condition holds. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time because background threads do not follow the looper's
        // clock; the looper is idled before each check so queued callbacks have run.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("The start did not get there in time");
    }

    private static boolean toasted(int stringId) {
        // A test with no toast yet gets null here, which never equals the string, so the wait goes
        // on.
        return RuntimeEnvironment.getApplication().getString(stringId).equals(ShadowToast.getTextOfLatestToast());
    }

    private static DialogApplication app() {
        return (DialogApplication) RuntimeEnvironment.getApplication();
    }

    private static void networkOff() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void startSyncsWeblabsThenShowsVideoIntroPagerAndAvatars() throws Exception {
        // The request count is taken before the launch, so the assertion below proves the start
        // itself asked for treatments.
        sServer.weblab().assign(RAPIDS_FREE, "C", "1", true);
        int requestsBefore = sServer.weblab().assignmentRequests().size();
        LauncherActivity activity = launchToLauncherFragment();

        assertTrue(sServer.weblab().assignmentRequests().size() > requestsBefore);
        String video = shadowOf((VideoView) activity.findViewById(R.id.launch_video)).getVideoPath();
        assertTrue(video, video.endsWith("Rapids_AppStart.mp4"));
        assertTrue(activity.findViewById(R.id.indicator) instanceof CirclePageIndicator);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Four intro pages; "prev" from page 0 goes to 3, and two "next" clicks go 3 to 0 to 1, so
        // the pager wraps both ways.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Listen on Amazon Storytime",
                ((TextView) pager.getChildAt(0).findViewById(R.id.intro_item_title)).getText().toString());
        click(activity, R.id.prev);
        assertEquals(3, pager.getCurrentItem());
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals(1, pager.getCurrentItem());

        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content);
        int avatars = 0;
        // ImageButton extends ImageView, so buttons are excluded explicitly; only plain images
        // among the direct children count as avatars, and four are expected.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            avatars += child instanceof ImageView && !(child instanceof ImageButton) ? 1 : 0;
        }
        assertEquals(4, avatars);

        // Treatment "C": the buttons as designed
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_demo_button).getVisibility());
        assertEquals(activity.getString(R.string.launcher_start_trial),
                ((TextView) activity.findViewById(R.id.start_2_week_trial)).getText().toString());
    }

    @Test
    public void weblabTreatmentT1HidesTheDemoAndOffersSignIn() throws Exception {
        sServer.weblab().assign(RAPIDS_FREE, "T1", "1", true);
        LauncherActivity activity = launchToLauncherFragment();

        // Under T1 both demo buttons, the regular one and the _fire one, are gone and both trial
        // buttons read "Sign in".
        assertEquals(View.GONE, activity.findViewById(R.id.start_demo_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.start_demo_button_fire).getVisibility());
        assertEquals("Sign in", ((TextView) activity.findViewById(R.id.start_2_week_trial)).getText().toString());
        assertEquals("Sign in", ((TextView) activity.findViewById(R.id.start_2_week_trial_fire)).getText().toString());
    }

    @Test
    public void signInFromTheLauncherWithoutPaymentStaysAtTheLauncher() throws Exception {
        // No purchase status is set in this test, so sign-in succeeds but no subscription is made:
        // a toast asks for one, the user id is filled, and no activity is started.
        final LauncherActivity activity = launchToLauncherFragment();
        click(activity, R.id.start_2_week_trial);
        settle(() -> toasted(R.string.launcher_subscription_required));

        assertTrue(shown(activity) instanceof LauncherFragment);
        assertFalse(app().getUserManager().getCurrentUser().getId().isEmpty());
        assertFalse(app().getAppStateModel().didUserJustSubscribe());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void purchaseConfirmedByTheServerHandsOnToProfilesWithTheExtras() throws Exception {
        // The purchase must succeed, and both extras given to the launch must reach
        // ProfilesActivity with nothing else added.
        PurchasingService.setNextPurchaseStatus(PurchaseResponse.RequestStatus.SUCCESSFUL);
        Intent extras = new Intent();
        extras.putExtra(BaseActivity.INTENT_STORY_ID, "story-1");
        extras.putExtra("NOTIFICATION_ID", 7);
        final LauncherActivity activity = launch(extras).get();
        settle(() -> shown(activity) instanceof LauncherFragment);

        click(activity, R.id.start_demo_button);
        settle(activity::isFinishing);

        assertTrue(app().getAppStateModel().didUserJustSubscribe());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.amazon.edu.dialog.profiles.ProfilesActivity", next.getComponent().getClassName());
        assertEquals("story-1", next.getStringExtra(BaseActivity.INTENT_STORY_ID));
        assertEquals(7, next.getIntExtra("NOTIFICATION_ID", 0));
        // Exactly the two extras passed in, so the launcher adds none of its own.
        assertEquals(2, next.getExtras().size());
    }

    @Test
    public void secondStartSignsInSilentlyAndPassesTheServersCheck() throws Exception {
        // The first launch subscribes through the _fire trial button and is then torn down;
        // justSubscribedComplete resets the flag, so the second launch must reach profiles without
        // any click and without a fresh purchase.
        PurchasingService.setNextPurchaseStatus(PurchaseResponse.RequestStatus.SUCCESSFUL);
        ActivityController<LauncherActivity> first = launch(null);
        settle(() -> shown(first.get()) instanceof LauncherFragment);
        click(first.get(), R.id.start_2_week_trial_fire);
        settle(first.get()::isFinishing);
        first.pause().stop().destroy();
        app().getAppStateModel().justSubscribedComplete();

        final LauncherActivity second = launch(null).get();
        settle(second::isFinishing);

        // The flag stays false, so the second start did not subscribe again.
        assertFalse(app().getAppStateModel().didUserJustSubscribe());
        assertEquals("com.amazon.edu.dialog.profiles.ProfilesActivity",
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledOrFailedSignInShowsTheLauncherAgain() throws Exception {
        final LauncherActivity activity = launchToLauncherFragment();

        // A cancelled sign-in must show the sign-in failure toast and leave the launcher showing.
        MAPAccountManager.setNextSigninError(MAPAccountManager.RegistrationError.CANCELLED);
        click(activity, R.id.start_2_week_trial);
        settle(() -> toasted(R.string.error_sign_in_failed) && shown(activity) instanceof LauncherFragment);

        // Toasts are reset and the current fragment is kept, so the second case can prove a new
        // launcher fragment appears with no toast at all.
        ShadowToast.reset();
        final Fragment before = shown(activity);
        MAPAccountManager.setNextSigninError(MAPAccountManager.RegistrationError.REGISTER_FAILED);
        click(activity, R.id.start_demo_button_fire);
        settle(() -> shown(activity) instanceof LauncherFragment && shown(activity) != before);
        assertEquals(0, ShadowToast.shownToastCount());
        // After the failed registration no directed id is left from either attempt.
        assertTrue(app().getUserManager().getCurrentUser().getDirectedId().isEmpty());
    }

    @Test
    public void noNetworkAtStartShowsTheLauncherAndSignInSaysSo() throws Exception {
        // The network is off before launch, yet the start must still reach the launcher; only
        // sign-in reports the missing connection.
        networkOff();
        final LauncherActivity activity = launchToLauncherFragment();
        final Fragment before = shown(activity);

        click(activity, R.id.start_2_week_trial);
        settle(() -> toasted(R.string.no_internet_connection));
        assertTrue(shown(activity) instanceof LauncherFragment);
        // The launcher is shown again as a new fragment instance, not left as the same one.
        assertNotEquals(before, shown(activity));
    }

    @Test
    public void settingsOrANewUserThatTheServerFailsShowTheLauncherWithAMessage() throws Exception {
        final LauncherActivity activity = launchToLauncherFragment();
        // A 500 from the settings request is reported with the no-internet message; the finally
        // block resets it so the second case reaches the new-user request.
        sServer.failWith("GET /v2/settings", 500);
        try {
            click(activity, R.id.start_2_week_trial);
            settle(() -> toasted(R.string.no_internet_connection));
        } finally {
            sServer.failWith("GET /v2/settings", 0);
        }

        // A 500 from creating a user shows this literal message rather than a string resource.
        sServer.failWith("POST /v2/user/new", 500);
        try {
            click(activity, R.id.start_2_week_trial);
            settle(() -> "Error loading current user".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            sServer.failWith("POST /v2/user/new", 0);
        }
        assertTrue(shown(activity) instanceof LauncherFragment);
    }

    @Test
    public void subscriptionStatusErrorShowsTheLauncherWithItsMessage() throws Exception {
        final LauncherActivity activity = launchToLauncherFragment();
        click(activity, R.id.start_2_week_trial);
        settle(() -> toasted(R.string.launcher_subscription_required));

        // The user is signed in without a subscription; turning the network off before calling
        // launchSubscription directly makes the status check fail with the subscription error
        // toast, and the activity stays open on the launcher.
        networkOff();
        activity.launchSubscription();
        settle(() -> toasted(R.string.launcher_subscription_error));
        assertTrue(shown(activity) instanceof LauncherFragment);
        assertFalse(activity.isFinishing());
    }
}
