/*
 * Runs one test that launches whichever activity the manifest marks as the launcher, found from
 * the package manager's launch intent. It waits until the main looper stays quiet, renders the
 * window into a PNG and prints the application, activity, fragment and any activity started next.
 * The server is started and the base URL set before the test builds any activity, so the app
 * reaches the replacement from its first request.
 */
package com.amazon.edu.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;

import com.amazon.edu.dialog.network.AMZNApiInterface;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import server.ReplacementServer;

/**
 * The start (README "Start"): does the host's part and no more. It starts the server replacement,
 * points the app's settings at it, launches the manifest's launcher activity, lets it settle, saves
 * a picture of the screen to target/start.png and prints which activity and fragment are showing.
 * Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class Start {

    /**
     * settle returns once the main looper has had nothing to run for this long.
     */
    private static final long SETTLE_QUIET_MILLIS = 2000;
    /**
     * This is a hard limit: if something keeps posting, such as an endless animation, settle
     * returns after 30 s without failing.
     */
    private static final long SETTLE_MAX_MILLIS = 30000;

    private static ReplacementServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = ReplacementServer.start();
        // The property must be set before the app first reads its settings, so that requests go to
        // the replacement.
        System.setProperty(AMZNApiInterface.BASE_URL_PROPERTY, sServer.httpUrl());
        sServer.pointWeblabAndMetricsHere();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolving the class by name makes the test follow whatever launcher the manifest
        // declares.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        settle();

        File picture = new File("target/start.png");
        savePicture(activity, picture);

        // Only a FragmentActivity has a support fragment manager; for any other activity the
        // fragment is reported as "none".
        Fragment fragment = activity instanceof FragmentActivity
                ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.flContent) : null;
        // This is null when nothing was asked to start, and then the Started line is skipped.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Activity:    " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("Fragment:    " + (fragment == null ? "none" : fragment.getClass().getName()));
        if (next != null) {
            System.out.println("Started:     " + next.getComponent().getClassName());
        }
        System.out.println("Picture:     " + picture.getAbsolutePath());
    }

    /** Runs the main looper until neither it nor the background work has posted anything for a while. */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + SETTLE_MAX_MILLIS;
        long quietSince = System.currentTimeMillis();
        // Example: if the last task runs at t=5000 ms, the loop exits near t=7000 ms, unless the
        // 30 s limit comes first.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < SETTLE_QUIET_MILLIS) {
            // The looper is not idle while tasks that are due now are queued; idle() runs them,
            // and any new work found restarts the quiet timer.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            // The pause gives background threads time to post their results to the main looper.
            Thread.sleep(50);
        }
    }

    private static void savePicture(Activity activity, File file) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        // The decor view must be measured and laid out at the exact screen size from the
        // w1280dp-h800dp-land qualifiers before draw produces a full frame.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        // With NATIVE graphics mode, drawing into this ARGB_8888 bitmap produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // This creates target if it is missing; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
