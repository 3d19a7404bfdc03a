/*
 * Runs the real DialogApplication under Robolectric against a ReplacementServer, with the content
 * API reached through a loopback HttpServer that forwards each request and records it in
 * sRequests. startServer points AMZNApiInterface.BASE_URL_PROPERTY at that front, so requests the
 * application makes to that base URL pass through it and can be inspected. Tests sign in with
 * login(), then drive managers through their callbacks and wait with await, which pumps the main
 * looper where the callbacks arrive. Later tests build profiles through AppDriver and make chosen
 * endpoints answer with errors through ReplacementServer.failWith.
 */
package com.amazon.edu.dialog.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.edu.dialog.AppDriver;
import com.amazon.edu.dialog.application.analytics.AnalyticsAttribute;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.application.state.LoginListener;
import com.amazon.edu.dialog.databases.cache.ProfilesCache;
import com.amazon.edu.dialog.databases.cache.UserStoryProgressCache;
import com.amazon.edu.dialog.databases.managers.CurrentProfileManager;
import com.amazon.edu.dialog.databases.managers.ParentDashboardManager;
import com.amazon.edu.dialog.databases.persistent.PersistentGlossaryModel;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileModel;
import com.amazon.edu.dialog.databases.persistent.PersistentStoryProgressModel;
import com.amazon.edu.dialog.network.AMZNApiInterface;
import com.amazon.edu.dialog.network.v2.parent.AMZNParentDashboardResponse;
import com.amazon.edu.dialog.user.UserManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import server.ReplacementServer;

/**
 * The application as the manifest starts it, against the server replacement (weblab too). The app talks to the
 * content API through a recording front that notes each request with its access token header.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogApplicationTest {

    /**
     * One server serves every test in the class; it is started once in startServer and stopped
     * once in stopServer.
     */
    private static ReplacementServer sServer;
    /**
     * Recording front: port 0 lets the system choose a free loopback port, which is read back
     * after start to build the base URL.
     */
    private static HttpServer sFront;
    /** "METHOD /path token body" of each request that the replacement answered */
    private static final List<String> sRequests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Order matters: the replacement must be up before the front's handler can forward to it, and
     * the base URL property is set last, once the front's port is known.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        sServer = ReplacementServer.start();
        sServer.pointWeblabAndMetricsHere();
        // A backlog of 0 asks HttpServer for the system default.
        sFront = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A single context on "/" catches every path; each exchange is forwarded to the same URI,
        // query included, on the replacement's httpUrl().
        sFront.createContext("/", exchange -> {
            HttpURLConnection c = (HttpURLConnection) new URL(sServer.httpUrl() + exchange.getRequestURI()).openConnection();
            c.setRequestMethod(exchange.getRequestMethod());
            // The body is read in full first; an output stream is opened only for a non-empty
            // body, so bodiless requests are forwarded without one, and the Content-Type is copied
            // only in that case.
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                c.getOutputStream().write(body);
            }
            // Statuses of 400 and above come from the error stream, which can be null; a null
            // stream becomes an empty answer rather than an exception.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            byte[] answer = in == null ? new byte[0] : in.readAllBytes();
            // HttpServer takes -1 to mean no body, while 0 would mean a chunked body of unknown
            // length, so an empty answer is mapped to -1.
            exchange.sendResponseHeaders(c.getResponseCode(), answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            // The record is made after the answer is sent: "METHOD /path token body", with the
            // path taken without its query. A missing token header shows as the text "null", and
            // the body is decoded with the platform charset.
            sRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst(AMZNApiInterface.ACCESS_TOKEN_HEADER) + " " + new String(body));
        });
        sFront.start();
        System.setProperty(AMZNApiInterface.BASE_URL_PROPERTY,
                "http://127.0.0.1:" + sFront.getAddress().getPort());
    }

    /**
     * Clears the base URL and both host properties so later test classes do not reach servers that
     * no longer run; stop(0) does not wait for open exchanges.
     */
    @AfterClass
    public static void stopServer() {
        System.clearProperty(AMZNApiInterface.BASE_URL_PROPERTY);
        System.clearProperty("com.amazon.weblab.mobile.host");
        System.clearProperty("com.amazon.mls.upload.host");
        sFront.stop(0);
        sServer.stop();
    }

    /**
     * Robolectric builds the manifest's application class, which is what makes this cast hold.
     */
    private static DialogApplication app() {
        return (DialogApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (callbacks of the API and sign-in arrive there). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 2000 rounds of idling the main looper plus a 10 ms sleep, so roughly 20 seconds
        // of waiting; the closing assertTrue re-checks the condition, so a timeout fails the test
        // instead of passing silently.
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Waits until the reference is non-null and returns it, so each caller's callback must set the
     * value only once the outcome is known.
     */
    private static <T> T await(AtomicReference<T> result) throws Exception {
        await(() -> result.get() != null);
        return result.get();
    }

    /** Signs in through the sign-in stand-in as the launcher does; answers the directed id. */
    private static String login() throws Exception {
        // compareAndSet keeps only the first outcome the listener hears; the failure message is
        // put into the string so a failed assertEquals shows why.
        UserManager userManager = app().getUserManager();
        AtomicReference<String> outcome = new AtomicReference<>();
        userManager.registerLoginLifecycleListener(new LoginListener() {
            @Override
            public boolean loginSuccess(LoginRequestCode requestCode, Bundle args) {
                return outcome.compareAndSet(null, "ok");
            }

            @Override
            public boolean loginFailure(LoginRequestCode requestCode, Bundle args, String message) {
                return outcome.compareAndSet(null, "failed: " + message);
            }
        });
        // Signs in with the LAUNCHER request code and no activity or arguments, the path the
        // launcher uses.
        userManager.login(null, LoginListener.LoginRequestCode.LAUNCHER, null);
        assertEquals("ok", await(outcome));
        // The directed id is returned so a test can look for it in the recorded access tokens.
        return userManager.getCurrentUser().getDirectedId();
    }

    /**
     * Besides checking that the managers and a bundled font exist at start, this checks the start
     * timer against Robolectric's clock.
     */
    @Test
    public void startsWiredAndReportsTheStartTime() {
        DialogApplication app = app();
        assertNotNull(app.getUserManager().getWeblabManager());
        assertNotNull(app.getServerSettingsManager().getCachedServerSettings());
        assertNotNull(app.getParentDashboardManager());
        assertNotNull(app.getInAppNotficationCache());
        assertNotNull(app.getCustomTypeface("fonts/OpenDyslexic-Regular.otf"));

        // idleFor moves the paused main looper's clock ahead by 1500 ms, so a timer started when
        // the application was created reports exactly duration=1500ms when stopped here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        DialogApplication.stopAndReportAnalyticsTimer(AnalyticsTag.APP_STARTED, new AnalyticsAttribute("screen", "test"));
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // matches() must cover the whole log message: the tag, an empty first list, the one
            // attribute, and the duration.
            reported |= item.msg.matches("APP_STARTED \\[\\] \\[screen=test\\] duration=1500ms");
        }
        assertTrue(reported);
    }

    @Test
    public void requestsAfterSignInCarryTheAccessToken() throws Exception {
        // Iterates a copy, because a synchronized list still has to be locked by hand to be
        // iterated while the front's thread may be appending to it.
        String directedId = login();
        boolean withToken = false;
        for (String request : new ArrayList<>(sRequests)) {
            // The token must contain the directed id between two "|" characters; the trailing
            // space in "GET /v2/profiles " keeps longer paths from matching.
            withToken |= request.startsWith("GET /v2/profiles ") && request.contains("|" + directedId + "|");
        }
        // On failure the message lists every recorded request.
        assertTrue(String.valueOf(sRequests), withToken);
    }

    @Test
    public void managersServeProfilesSettingsProgressAndDashboard() throws Exception {
        login();
        UserManager userManager = app().getUserManager();
        // Avatars from the server settings must be present once sign-in is done.
        assertFalse(app().getServerSettingsManager().getCachedServerSettings().getAvatars().isEmpty());

        // A new profile is created, then found again when the profiles are reloaded
        CurrentProfileManager profiles = userManager.getCurrentProfileManager();
        // The current profile object is filled in place and then sent by createProfile, so the
        // fields set here are what reaches the server.
        PersistentProfileModel profile = profiles.getCurrentProfile();
        profile.setId("p-ana");
        profile.setUserId(userManager.getCurrentUser().getId());
        profile.setProfileName("Ana");
        profile.setGender("f");
        profile.setProfileAge("7");
        AtomicReference<String> outcome = new AtomicReference<>();
        profiles.createProfile(new ProfilesCache.ProfileSavedCallback() {
            @Override public void profileSaved() { outcome.set("saved"); }
            @Override public void onError() { outcome.set("error"); }
            @Override public void onNetworkError() { outcome.set("network error"); }
        });
        assertEquals("saved", await(outcome));
        // Clearing the cache first means the name found below can only come from the reload from
        // the server, not from the profile just created.
        profiles.clearProfileCache();
        // The same reference is reused, so it is reset to null; otherwise await would return the
        // earlier "saved" at once.
        outcome.set(null);
        profiles.loadProfiles(userManager.getCurrentUser().getId(), new ProfilesCache.ProfilesLoadedCallback() {
            @Override public void profilesLoaded() { outcome.set("loaded"); }
            @Override public void onError() { outcome.set("error"); }
            @Override public void onNetworkError() { outcome.set("network error"); }
        });
        assertEquals("loaded", await(outcome));
        assertEquals("Ana", profiles.getProfileName("p-ana"));

        // Reading progress of the selected profile reaches the parent dashboard
        outcome.set(null);
        // Selecting the profile must finish caching its story progress before the progress can be
        // set.
        userManager.setCurrentProfile("p-ana", new UserStoryProgressCache.StoryProgressCallback() {
            @Override public void onProgressCached() { outcome.set("cached"); }
            @Override public void onError() { outcome.set("error"); }
            @Override public void onNetworkError() { outcome.set("network error"); }
        });
        assertEquals("cached", await(outcome));
        PersistentStoryProgressModel progress = userManager.getCurrentStoryManager().getCurrentStoryProgress();
        // Setting the story and progress makes the app POST the progress on its own; the test
        // waits for that request to be recorded before asking for the dashboard.
        progress.setCurrentStory("p-ana", "s-dragon");
        progress.setProgress(50f);
        await(() -> sRequests.toString().contains("POST /v2/profile/progress"));

        AtomicReference<Map<String, AMZNParentDashboardResponse>> dashboards = new AtomicReference<>();
        // The error callbacks are left empty, so a failed reload shows up as the await timing out.
        app().getParentDashboardManager().reloadDashboards(Collections.singleton("p-ana"),
                new ParentDashboardManager.ParentDashboardLoadedBulkCallback() {
                    @Override public void dashboardsLoaded(Map<String, AMZNParentDashboardResponse> loaded) { dashboards.set(loaded); }
                    @Override public void onError() { }
                    @Override public void onNetworkError() { }
                });
        AMZNParentDashboardResponse dashboard = await(dashboards).get("p-ana");
        // The dashboard's first story must be the one set above, and its second metric must read
        // "1".
        assertEquals("s-dragon", dashboard.stories.get(0).story.id);
        assertEquals("1", dashboard.metrics.get(1).value);
    }

    /** Chooses a profile as the profile chooser does. */
    private static void choose(String profileId) throws Exception {
        // Same steps as the selection in managersServeProfilesSettingsProgressAndDashboard: select
        // the profile and wait until its progress is cached.
        AtomicReference<String> outcome = new AtomicReference<>();
        app().getUserManager().setCurrentProfile(profileId, new UserStoryProgressCache.StoryProgressCallback() {
            @Override public void onProgressCached() { outcome.set("cached"); }
            @Override public void onError() { outcome.set("error"); }
            @Override public void onNetworkError() { outcome.set("network error"); }
        });
        assertEquals("cached", await(outcome));
    }

    @Test
    public void aProfileUpdateThatTheServerFailsIsReportedAsAnError() throws Exception {
        // Each of the two endpoints is failed on its own, and in both cases saveProfile must
        // report onError rather than onNetworkError or success.
        login();
        AppDriver.createProfile("Ana", "7", "f");
        for (String endpoint : new String[] {"POST /v2/profile/update", "POST /v2/profile/secure"}) {
            // Status 500 is set just before the save; the finally block passes 0 so the endpoint
            // answers normally again even if the assertion fails, leaving the next iteration and
            // later tests unaffected.
            sServer.failWith(endpoint, 500);
            try {
                AtomicReference<String> outcome = new AtomicReference<>();
                app().getUserManager().getCurrentProfileManager().saveProfile(new ProfilesCache.ProfileSavedCallback() {
                    @Override public void profileSaved() { outcome.set("saved"); }
                    @Override public void onError() { outcome.set("error"); }
                    @Override public void onNetworkError() { outcome.set("network error"); }
                });
                // The endpoint is the assertion message, so a failure names which request was not
                // reported.
                assertEquals(endpoint, "error", await(outcome));
            } finally {
                sServer.failWith(endpoint, 0);
            }
        }
    }

    /**
     * Two profiles are selected in turn; after Ana is chosen her single in-app message is listed,
     * and choosing Bo afterwards must list none of Ana's messages.
     */
    @Test
    public void aReaderWhoseMessagesWereDeliveredGetsNoneOfTheReaderBefore() throws Exception {
        login();
        String ana = AppDriver.createProfile("Ana", "7", "f");
        String bo = AppDriver.createProfile("Bo", "8", "m");
        choose(bo);
        choose(ana);
        assertEquals(1, app().getUserManager().getCurrentProfileManager().getInAppMessages().size());
        choose(bo);
        assertTrue(app().getUserManager().getCurrentProfileManager().getInAppMessages().isEmpty());
    }

    @Test
    public void glossaryWordsAddedAndRemovedAfterARestartAreWrittenToDisk() throws Exception {
        // what the app stored before it was restarted
        app().getSharedPreferences("GLOSSARY", Context.MODE_PRIVATE).edit()
                .putStringSet("STORY_IDS", Collections.singleton("s-moon")).putStringSet("s-moon", Collections.singleton("moon")).commit();
        // The glossary is read after the seeding above, so it starts from the story "s-moon"
        // holding "moon", as if stored before a restart; commit() writes that synchronously.
        PersistentGlossaryModel glossary = app().getUserManager().getCurrentProfileManager().getCurrentGlossary();
        glossary.addWordToCurrentProfileAndStory("night", "s-moon");
        glossary.removeWordFromProfile("moon");
        // Robolectric keeps shared preferences as XML under the data directory; the file is polled
        // because the glossary's writes need not reach disk before these calls return.
        File stored = new File(app().getDataDir(), "shared_prefs/GLOSSARY.xml");
        await(() -> {
            String xml = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
            // The word "night" must now be stored as a string element and "moon" no longer stored.
            return xml.contains("<string>night</string>") && !xml.contains("<string>moon</string>");
        });
    }
}
