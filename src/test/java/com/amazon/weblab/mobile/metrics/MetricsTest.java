/*
 * Checks that the weblab client's own metrics reach the metrics pipeline. Counters show up as
 * lines the metrics factory logs at INFO. The request length of a split assignment request is
 * uploaded as a record to the local metrics endpoint. Each test starts a local server, points the
 * client at it and assigns one weblab. tearDown stops the server and clears the global platform
 * weblab state.
 */
package com.amazon.weblab.mobile.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.amazon.mls.performance.pmet.PmetLoggerConfiguration;
import com.amazon.weblab.mobile.IMobileWeblabClient;
import com.amazon.weblab.mobile.MobileWeblabClientFactory;
import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabOS;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ReplacementServer.start();
        mServer.pointWeblabAndMetricsHere();
        mServer.weblab().assign("RAPIDS_94888", "T1", "v1", true);
    }

    @After
    public void tearDown() {
        mServer.stop();
        PlatformWeblabsGlobalState.clear();
    }

    private static IMobileWeblabClient newClient() {
        Application app = RuntimeEnvironment.getApplication();
        MobileWeblabClientAttributes attributes =
                new MobileWeblabClientAttributes("Main", "RapidsAndroid", "1.0", MobileWeblabOS.ANDROID, "35");
        attributes.addWeblab("RAPIDS_94888", "C");
        // Session 123, the app's weblab directory, and default C for the one weblab.
        return MobileWeblabClientFactory.createMobileWeblabClient(attributes,
                new MobileWeblabRuntimeConfiguration(app.getDir("weblab", 0).getAbsolutePath()), "123",
                "ATVPDKIKX0DER", null, app);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // About ten seconds of polling: 500 tries, 20 ms apart.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MetricsFactory")) {
            // Only INFO lines count, and the match is a substring, so extra text around the
            // counters doesn't matter.
            if (item.type == Log.INFO && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clientMetricsAreRecordedThroughTheDeviceMetricsClient() throws Exception {
        assertTrue(newClient().update());
        // The expected line joins the client program, the app package and the Main group, followed
        // by a single success counter for the assignment call. waitFor polls because the line may
        // appear after update returns.
        waitFor(() -> logged("MobileWeblabAndroidClient/" + RuntimeEnvironment.getApplication().getPackageName()
                + ":Main counters={ServiceProxyGetTreatmentAssignmentsSuccess=1.0}"));
    }

    @Test
    public void theRequestLengthOfASplitRequestIsUploadedToTheMetricsEndpoint() throws Exception {
        // The test relies on two settings for the length record to be uploaded: the platform
        // request-size weblab gets T1 at the server, and the upload frequency is set to 0.
        mServer.weblab().assign(PlatformWeblabs.REQUEST_SIZE_MLS.getWeblabName(), "T1", "v1", false);
        PmetLoggerConfiguration.getGlobalInstance().setUploadFrequencySeconds(0);
        IMobileWeblabClient client = newClient();
        // The first update runs unsplit and gives the length that the next line uses.
        assertTrue(client.update());
        // One below the first request's length, which forces the second update to split.
        mServer.weblab().setMaxUriLength(mServer.weblab().assignmentRequests().get(0).targetLength - 1);
        assertTrue(client.update());

        waitFor(() -> mServer.metricsUpload().documents().size() == 1);
        JSONObject record = new JSONArray(mServer.metricsUpload().documents().get(0)).getJSONObject(0);
        assertEquals("MwacGetAssignmentsRequestLenMls", record.getString("metricKey"));
        // The uploaded length is larger than the unsplit request's target length.
        assertTrue(record.getLong("value") > mServer.weblab().assignmentRequests().get(0).targetLength);
    }
}
