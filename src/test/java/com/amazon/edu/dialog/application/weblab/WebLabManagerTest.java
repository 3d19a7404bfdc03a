/*
 * Builds a WebLabManager against a fresh ReplacementServer for each test and checks both the
 * treatments it receives and the parameters of the assignment request it sends. setUp starts the
 * server and points the weblab and metrics hosts at it; tearDown stops it and clears
 * PlatformWeblabsGlobalState, so the next client starts with no earlier state. The manager asks
 * for treatments on its own when constructed; updateSynchronous then reports the result to the
 * registered WeblabLifecycleListener on the main looper.
 */
package com.amazon.edu.dialog.application.weblab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;
import server.TlsServer;

@RunWith(RobolectricTestRunner.class)
public class WebLabManagerTest {
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ReplacementServer.start();
        mServer.pointWeblabAndMetricsHere();
    }

    @After
    public void tearDown() {
        mServer.stop();
        PlatformWeblabsGlobalState.clear();
    }

    @Test
    public void createsItsClientWithTheAppSettingsAndGetsTheTreatmentsFromTheService() throws Exception {
        // Every weblab in the enum gets treatment "T1" before the manager exists, so the update
        // made at construction already finds them.
        for (WebLabManager.Weblabs weblab : WebLabManager.Weblabs.values()) {
            mServer.weblab().assign(weblab.mWeblab, "T1", "v1", true);
        }
        Application app = RuntimeEnvironment.getApplication();
        WebLabManager manager = new WebLabManager(app);
        // Polls for at most 500 × 20 ms, about 10 seconds, until the construction-time request
        // arrives; exactly one is expected, so the constructor must not ask twice.
        for (int i = 0; i < 500 && mServer.weblab().assignmentRequests().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("the update at init", 1, mServer.weblab().assignmentRequests().size());

        // A plain list is enough because the listener is called on the main looper, which only
        // this thread idles.
        final List<Boolean> results = new ArrayList<>();
        manager.registerWeblabLifecycleListener(new WeblabLifecycleListener() {
            @Override
            public boolean weblabSyncSuccess(WeblabRequestCode requestCode, Bundle args) {
                return results.add(true);
            }

            @Override
            public boolean weblabSyncFailure(WeblabRequestCode requestCode, Bundle args) {
                return results.add(false);
            }
        });
        manager.updateSynchronous(WeblabLifecycleListener.WeblabRequestCode.UPDATE_WEBLABS, null);
        // The result comes back through an AsyncTask, so the main looper is idled each round to
        // deliver it.
        for (int i = 0; i < 500 && results.isEmpty(); i++) { // AsyncTask
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one callback, and it must be a success.
        assertEquals("[true]", results.toString());
        for (WebLabManager.Weblabs weblab : WebLabManager.Weblabs.values()) {
            assertEquals("T1", manager.getTreatment(weblab));
        }

        // The first recorded request is the one made at construction; its parameters are
        // list-valued, so they are compared as lists.
        TlsServer.Request request = mServer.weblab().assignmentRequests().get(0);
        for (WebLabManager.Weblabs weblab : WebLabManager.Weblabs.values()) {
            assertTrue(request.params("weblab").contains(weblab.mWeblab));
        }
        assertEquals("RapidsAndroid", request.headers.get("x-client-id"));
        assertEquals("[1.0]", request.params("app-version").toString());
        assertEquals("[ANDROID]", request.params("os").toString());
        assertEquals("[" + Build.VERSION.SDK_INT + "]", request.params("os-version").toString());
        assertEquals("[ATVPDKIKX0DER]", request.params("marketplace-id").toString());
        // The session id must be the one the app keeps under SESSION_KEY in the "UUID"
        // preferences; if none were stored, the expected value would be "[]".
        String session = app.getSharedPreferences("UUID", 0).getString("SESSION_KEY", "");
        assertEquals("[" + session + "]", request.params("session-id").toString());
        // The client must have saved its treatments as a file in the app's "weblab" directory.
        assertTrue(new File(app.getDir("weblab", 0), "Main.weblabs.json").isFile());
    }
}
