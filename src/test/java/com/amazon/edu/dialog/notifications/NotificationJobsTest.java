/*
 * Drives push notifications end to end on Robolectric. push hands RapidsFirebaseMessagingService
 * an intent of key-value extras, posted reads what the shadow NotificationManager holds, and tap
 * recovers the intent a notification's PendingIntent would start. One server is shared by every
 * test in the class, started before the first and stopped after the last. home walks through
 * subscription, profile creation and the profile chooser to reach HomeFragment, where a kept
 * notification and the server's in-app message appear as dialogs. The tests cover what a push
 * posts and keeps, where tapping it leads, the token and the parent's switch reaching the server,
 * and pushes without a body or a story.
 */
package com.amazon.edu.dialog.notifications;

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

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.amazon.edu.dialog.AppDriver;
import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseActivity;
import com.amazon.edu.dialog.login.LauncherActivity;
import com.amazon.edu.dialog.main.MainActivity;
import com.amazon.edu.dialog.main.navigation.home.HomeFragment;
import com.amazon.edu.dialog.main.navigation.home.InAppMessageDialogFragment;
import com.amazon.edu.dialog.main.navigation.home.NotificationDialogFragment;
import com.amazon.edu.dialog.parent.ParentActivity;
import com.amazon.edu.dialog.parent.fragments.ParentDashboardCarouselFragment;
import com.amazon.edu.dialog.parent.fragments.ParentSettingsFragment;
import com.amazon.edu.dialog.profiles.ProfilesActivity;
import com.amazon.edu.dialog.profiles.fragments.ChooseProfileFragment;
import com.amazon.edu.dialog.story.StoryDetailActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import server.ReplacementServer;

/** Push notifications, in-app notifications and in-app messages, against the Firebase stand-in and the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private static ReplacementServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.stopServer(sServer);
    }

    /** Hands the app's messaging service a push message with these data, as the push service does. */
    private static void push(String... data) {
        Intent message = new Intent(app(), RapidsFirebaseMessagingService.class);
        // The arguments alternate key and value, so their count must be even: ("body", "Hi") puts
        // one extra, body=Hi.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // The message goes through the service's start command with flags 0 and start id 1, the
        // same route a delivered intent takes.
        Robolectric.buildService(RapidsFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private static List<Notification> posted() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The intent that tapping the notification starts. */
    private static Intent tap(Notification notification) {
        // Reads the Intent saved inside the notification's PendingIntent without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Counts log lines tagged Analytics whose message begins with the tag followed by a space, so
     * "PUSH" would not also count "PUSH_NOTIFICATION_OPENED ..." lines.
     */
    private static int analytics(String tag) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            count += item.msg.startsWith(tag + " ") ? 1 : 0;
        }
        return count;
    }

    /** Subscribes, gives the account one profile and chooses it on the profiles screen; answers home. */
    private static MainActivity home() throws Exception {
        // The profiles screen starts with the intent returned by subscribe, the same one the login
        // flow would hand on.
        final ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, subscribeWithAProfile()).setup().get();
        settle(() -> shown(profiles) instanceof ChooseProfileFragment);
        final RecyclerView grid = (RecyclerView) profiles.findViewById(R.id.recycler_view);
        // Waits until the grid has laid out more than two children before clicking the second of
        // them.
        settle(() -> grid.getChildCount() > 2);
        assertTrue(grid.getChildAt(1).findViewById(R.id.avatar_container).performClick());
        // follow yields the MainActivity that choosing a profile starts, then the test waits until
        // HomeFragment is on screen.
        final MainActivity main = follow(profiles, MainActivity.class);
        settle(() -> shown(main) instanceof HomeFragment);
        return main;
    }

    private static Intent subscribeWithAProfile() throws Exception {
        // Passing null subscribes without handing on any earlier intent; the profile is created
        // after subscribing.
        Intent profiles = subscribe(null);
        AppDriver.createProfile("Ana", "7", "f");
        return profiles;
    }

    @Test
    public void pushOfAStoryIsPostedToOpenItAndKeptForHome() {
        push("title", "New story", "body", "A dragon awaits", "action", "STORY", "storyId", "s-dragon");

        Notification notification = posted().get(0);
        assertEquals("New story", shadowOf(notification).getContentTitle());
        assertEquals("A dragon awaits", shadowOf(notification).getContentText());
        Intent open = tap(notification);
        // Tapping does not open the story directly: it goes through LauncherActivity with the
        // story id in its extras.
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("s-dragon", open.getStringExtra(BaseActivity.INTENT_STORY_ID));
        // The tap intent carries the id the notification was posted under, so that id finds the
        // same notification; 0 is only the default when the extra is missing.
        int id = open.getIntExtra("NOTIFICATION_ID", 0);
        assertEquals(notification, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id));
        // Besides being posted, the push is kept in the in-app cache, so home can show it later.
        assertTrue(app().getInAppNotficationCache().notificationExists());
    }

    @Test
    public void openingThePushNotificationOpensItsStory() throws Exception {
        // There is no "action" key here, yet the story id alone still leads to the story.
        push("title", "New story", "body", "A robot is built", "storyId", "s-robot");

        // Handling the tapped intent cancels the notification and logs exactly one opened event.
        Intent handedOn = subscribe(tap(posted().get(0)));
        assertTrue(posted().isEmpty());
        assertEquals(1, analytics("PUSH_NOTIFICATION_OPENED"));
        AppDriver.createProfile("Ana", "7", "f");
        // The intent is handed on from profiles to main to the story screen, keeping the story id
        // at each step.
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, handedOn).setup().get();
        MainActivity main = follow(profiles, MainActivity.class);
        StoryDetailActivity reader = follow(main, StoryDetailActivity.class);
        assertEquals("s-robot", reader.getIntent().getStringExtra("STORY_ID"));
    }

    @Test
    public void tokenRefreshAndTheParentSwitchReachTheServer() throws Exception {
        Intent start = subscribeWithAProfile();
        String directedId = app().getUserManager().getCurrentUser().getDirectedId();
        // The server holds no notification record for the account before the token is refreshed.
        assertNull(sServer.coppaNotification(directedId));

        // Running the refresh service sends the current token to the server, together with the
        // setting as it stands, which is off.
        Robolectric.buildService(InstanceIdRefresherService.class).create().startCommand(0, 1);
        settle(() -> sServer.coppaNotification(directedId) != null);
        JsonObject held = sServer.coppaNotification(directedId);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), held.get("notificationToken").getAsString());
        assertEquals("off", held.get("notificationSetting").getAsString());

        final ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, start).setup().get();
        settle(() -> profiles.findViewById(R.id.parent_dashboard_button).isShown());
        click(profiles, R.id.parent_dashboard_button);
        final ParentActivity parent = follow(profiles, ParentActivity.class);
        settle(() -> shown(parent) instanceof ParentDashboardCarouselFragment);
        click(parent, R.id.toolbar_dashboard_settings);
        settle(() -> shown(parent) instanceof ParentSettingsFragment && parent.findViewById(R.id.notifications_switch) != null);
        // Turning the parent's switch on sends "on" and still carries the same token.
        parent.findViewById(R.id.notifications_switch).performClick();
        settle(() -> "on".equals(sServer.coppaNotification(directedId).get("notificationSetting").getAsString()));
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                sServer.coppaNotification(directedId).get("notificationToken").getAsString());
    }

    @Test
    public void homeShowsTheKeptNotificationAndTheServersMessageOnce() throws Exception {
        // A push with only a body is kept for home as well.
        push("body", "Your stories are waiting");
        final MainActivity main = home();

        // The kept notification is shown under the tag "dialog", and the server's message under
        // "InAppMessage".
        final NotificationDialogFragment notification =
                (NotificationDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Your stories are waiting",
                ((TextView) notification.getDialog().findViewById(R.id.notification_body)).getText().toString());
        final InAppMessageDialogFragment message =
                (InAppMessageDialogFragment) main.getSupportFragmentManager().findFragmentByTag("InAppMessage");
        // The in-app message's text reaches the image as its content description.
        assertEquals("Welcome to Rapids! Tap a book to start reading.",
                message.getDialog().findViewById(R.id.in_app_message_image).getContentDescription().toString());

        assertTrue(message.getDialog().findViewById(R.id.in_app_message_close_image).performClick());
        assertTrue(notification.getDialog().findViewById(R.id.notification_close_button).performClick());
        settle(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null
                && main.getSupportFragmentManager().findFragmentByTag("InAppMessage") == null);

        // A fresh MainActivity shows neither dialog again, so each is shown only once.
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(() -> shown(again) instanceof HomeFragment && again.findViewById(R.id.recyclerView) != null);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("InAppMessage"));
    }

    @Test
    public void openOnHomesPopupOpensTheStoryOfTheNotification() throws Exception {
        push("title", "New story", "body", "A dragon awaits", "action", "STORY", "storyId", "s-dragon");
        final MainActivity main = home();

        NotificationDialogFragment notification =
                (NotificationDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // The popup's action button closes the dialog and opens the notification's story.
        assertTrue(notification.getDialog().findViewById(R.id.notification_action_button).performClick());
        settle(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        StoryDetailActivity reader = follow(main, StoryDetailActivity.class);
        assertEquals("s-dragon", reader.getIntent().getStringExtra("STORY_ID"));
    }

    @Test
    public void aMessageWithoutABodyIsIgnoredAndOneWithoutAStoryOpensTheChooser() throws Exception {
        // A push without a body is dropped: nothing is posted and nothing is kept.
        push("title", "Hello", "storyId", "s-moon");
        assertTrue(posted().isEmpty());
        assertFalse(app().getInAppNotficationCache().notificationExists());

        push("body", "Come and read");
        // A push without a title falls back to the app's name as its title.
        assertEquals(app().getString(R.string.app_name), shadowOf(posted().get(0)).getContentTitle());
        Intent handedOn = subscribe(tap(posted().get(0)));
        AppDriver.createProfile("Ana", "7", "f");
        final ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, handedOn).setup().get();
        // With no story id in the tap, the flow stops at the profile chooser.
        settle(() -> shown(profiles) instanceof ChooseProfileFragment);
    }
}
