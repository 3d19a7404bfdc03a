package com.amazon.edu.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.databases.cache.ProfilesCache;
import com.amazon.edu.dialog.databases.managers.CurrentProfileManager;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileModel;
import com.amazon.edu.dialog.login.LauncherActivity;
import com.amazon.edu.dialog.network.AMZNApiInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/**
 * Drives the app the way a user does, against the server replacement: the screens' tests begin behind the
 * subscription check through {@link #subscribe}, the billing stand-in set to pay by the test's own call.
 */
public final class AppDriver {

    /**
     * 16 ms, about one frame at 60 frames a second.
     */
    private static final Duration FRAME = Duration.ofMillis(16);

    private AppDriver() {
    }

    /** Starts the server replacement and points the app's settings at it. */
    public static ReplacementServer startServer() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // Set as a system property and cleared again in stopServer, so later test classes do not
        // keep this address.
        System.setProperty(AMZNApiInterface.BASE_URL_PROPERTY, server.httpUrl());
        server.pointWeblabAndMetricsHere();
        return server;
    }

    public static void stopServer(ReplacementServer server) {
        System.clearProperty(AMZNApiInterface.BASE_URL_PROPERTY);
        server.stop();
    }

    public static DialogApplication app() {
        return (DialogApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper a frame at a time, waiting for the background work, until the condition holds.
     * Frames come only as the clock moves on, so that endless animations (the reader's waves, the next-message
     * pulse) run as on a device instead of spinning the looper.
     */
    public static void settle(BooleanSupplier condition) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        // A 20 s limit overall. Each round runs one frame, checks the condition, then sleeps 20 ms
        // so background threads can get on.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("The app did not get there in time");
    }

    /**
     * Lets an activity recreate itself (Activity.recreate): Robolectric attaches the new window at once, which needs
     * frames that come without the clock moving on, so they do so until the next settle (no endless animation may run).
     */
    public static void allowRecreate() {
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);
    }

    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    public static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    /**
     * Starts the app from its icon, signs in from the launcher and pays through the billing stand-in; answers the
     * intent the launcher hands on with once the server has confirmed the subscription.
     */
    public static Intent subscribe(Intent extras) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent, so the app starts as it does from its icon.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        ShadowChoreographer.setPaused(true);
        // animators that an earlier test's screens left running on this thread would go on taking every frame
        ReflectionHelpers.<List<?>>getField(AnimationHandler.getInstance(), "mAnimationCallbacks").clear();
        // The next purchase succeeds, so the launcher's purchase path goes on to the server's
        // status check.
        PurchasingService.setNextPurchaseStatus(PurchaseResponse.RequestStatus.SUCCESSFUL);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // The buttons appear only after the weblab sync and the silent login attempt.
        settle(() -> launcher.findViewById(R.id.start_2_week_trial) != null);
        click(launcher, R.id.start_2_week_trial);
        // The launcher finishes only after it has handed on to the next screen.
        settle(launcher::isFinishing);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The intent of the activity that {@code from} starts next, once it has started one. */
    public static Intent started(final Activity from, Class<?> type) throws InterruptedException {
        final Intent[] next = new Intent[1];
        // Assigning inside the condition keeps the intent once one appears.
        settle(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Starts the activity that {@code from} asked for, once it has asked. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Saves a new profile of the signed-in account on the server, through the app's profile manager. */
    public static String createProfile(String name, String age, String gender) throws InterruptedException {
        CurrentProfileManager profiles = app().getUserManager().getCurrentProfileManager();
        PersistentProfileModel profile = profiles.getCurrentProfile();
        String id = UUID.randomUUID().toString();
        // Cleared first so fields of an earlier profile do not carry into this one.
        profile.clear();
        profile.setId(id);
        profile.setUserId(app().getUserManager().getCurrentUser().getId());
        profile.setProfileName(name);
        profile.setProfileAge(age);
        profile.setGender(gender);
        profile.setAvatarUrl(app().getServerSettingsManager().getCachedServerSettings().getAvatars().get(0));
        final AtomicReference<String> outcome = new AtomicReference<>();
        profiles.createProfile(new ProfilesCache.ProfileSavedCallback() {
            @Override public void profileSaved() { outcome.set("saved"); }
            @Override public void onError() { outcome.set("error"); }
            @Override public void onNetworkError() { outcome.set("network error"); }
        });
        settle(() -> outcome.get() != null);
        // Any other outcome fails with its name in the message.
        assertEquals("saved", outcome.get());
        // The saved profile must also be known to the local profile manager.
        assertNotNull(profiles.getProfileName(id));
        return id;
    }
}
