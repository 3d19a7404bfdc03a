/*
 * Exercises the weblab client end to end against a local server that hands out treatment
 * assignments, records triggers, and can throttle or cap request length. Every client from
 * newClient uses one storage directory, so a later client with the same session starts from what
 * an earlier one saved. Reading a treatment also records a trigger. The trigger's future says
 * whether it was recorded, overridden, discarded or answered with another allocation. waitFor
 * polls for effects the client produces in the background.
 */
package com.amazon.weblab.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabOS;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;
import server.TlsServer;
import server.WeblabService;

@RunWith(RobolectricTestRunner.class)
public class MobileWeblabClientTest {
    private static final String A = "RAPIDS_94888";
    private static final String B = "RAPIDS_99748";

    private ReplacementServer mServer;
    private WeblabService mWeblab;

    @Before
    public void setUp() throws Exception {
        mServer = ReplacementServer.start();
        mServer.pointWeblabAndMetricsHere();
        mWeblab = mServer.weblab();
        // Assignments stay fresh for an hour; A may be triggered and B may not.
        mWeblab.setMaxAge(3600);
        mWeblab.assign(A, "T1", "v1", true);
        mWeblab.assign(B, "T2", "v1", false);
    }

    @After
    public void tearDown() {
        mServer.stop();
        PlatformWeblabsGlobalState.clear();
    }

    /** A client as WebLabManager makes one, without update at init, with the given weblabs. */
    static IMobileWeblabClient newClient(String session, String... weblabs) {
        Application app = RuntimeEnvironment.getApplication();
        MobileWeblabRuntimeConfiguration configuration =
                new MobileWeblabRuntimeConfiguration(app.getDir("weblab", 0).getAbsolutePath());
        MobileWeblabClientAttributes attributes =
                new MobileWeblabClientAttributes("Main", "RapidsAndroid", "1.0", MobileWeblabOS.ANDROID, "35");
        // Each weblab gets C as its default treatment, which the tests expect whenever no
        // assignment is known.
        for (String weblab : weblabs) {
            attributes.addWeblab(weblab, "C");
        }
        return MobileWeblabClientFactory.createMobileWeblabClient(attributes, configuration, session,
                "ATVPDKIKX0DER", null, app);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 500 times, 20 ms apart, so it waits about ten seconds before the final
        // assertion fails with timed out.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String treatment(IMobileWeblabClient client, String weblab) {
        // Reading the treatment this way also records a trigger.
        return client.getWeblab(weblab).getTreatmentAndRecordTrigger().getTreatment();
    }

    private static MobileWeblabTriggerResult trigger(IMobileWeblabClient client, String weblab) throws Exception {
        // Blocks until the trigger's outcome is known.
        return client.getWeblab(weblab).getTreatmentAndRecordTrigger().getFutureMobileWeblabTrigger().get();
    }

    @Test
    public void treatmentIsTheAssignedOneAndTriggersAreRecordedOnlyWhenTheServiceSaysMayTrigger() throws Exception {
        IMobileWeblabClient client = newClient("123", A, B);
        assertTrue(client.update());

        IMobileWeblabTreatmentAndTriggerResult result = client.getWeblab(A).getTreatmentAndRecordTrigger();
        assertEquals("T1", result.getTreatment());
        // The first trigger of A is sent. B is marked OVERRIDDEN because the service said it may
        // not trigger, and a second trigger of A is DISCARDED, which leaves one trigger at the
        // server.
        assertEquals(MobileWeblabTriggerResult.RECORDED, result.getFutureMobileWeblabTrigger().get());
        assertEquals("T2", treatment(client, B));
        assertEquals(MobileWeblabTriggerResult.OVERRIDDEN, trigger(client, B));
        assertEquals(MobileWeblabTriggerResult.DISCARDED, trigger(client, A));

        assertEquals(1, mWeblab.triggers().size());
        assertEquals("T1", mWeblab.triggers().get(0).getString("Treatment"));
        assertEquals("123", mWeblab.triggers().get(0).getString("session-id"));
    }

    @Test
    public void aNewClientOnTheSameDirectoryAndSessionStartsFromThePersistedAssignments() throws Exception {
        assertTrue(newClient("123", A, B).update());
        // Counts the requests made so far; the wait below needs one more.
        int requests = mWeblab.assignmentRequests().size();

        IMobileWeblabClient again = newClient("123", A, B, "RAPIDS_101547");
        assertEquals("T1", treatment(again, A));
        assertEquals("T2", treatment(again, B));
        // A weblab that was never saved, or a client with another session, gets the default C.
        assertEquals("C", treatment(again, "RAPIDS_101547"));
        assertEquals("C", treatment(newClient("456", A), A));
        waitFor(() -> mWeblab.assignmentRequests().size() > requests); // the defaults ask for a refresh
    }

    @Test
    public void aTooLongWeblabListIsSplitAndTheAnswersMerged() throws Exception {
        assertTrue(newClient("999", A, B).update());
        // One below the length of the first request, so the same two weblabs no longer fit in one
        // request.
        mWeblab.setMaxUriLength(mWeblab.assignmentRequests().get(0).targetLength - 1);

        IMobileWeblabClient client = newClient("123", A, B);
        assertTrue(client.update());
        assertEquals("T1", treatment(client, A));
        assertEquals("T2", treatment(client, B));
        Set<String> asked = new HashSet<>();
        // Requests 1 and 2 are the two halves of the split; together they name the same weblabs as
        // the unsplit request 0.
        for (TlsServer.Request request : mWeblab.assignmentRequests().subList(1, 3)) {
            asked.addAll(request.params("weblab"));
        }
        assertEquals(new HashSet<>(mWeblab.assignmentRequests().get(0).params("weblab")), asked);
    }

    @Test
    public void aThrottledAnswerBlocksRequestsForTheCooldown() throws Exception {
        IMobileWeblabClient client = newClient("123", A);
        // The throttled answer makes this update fail and starts the cooldown.
        mWeblab.setThrottling(true);
        assertUpdateFails(client);
        mWeblab.setThrottling(false);

        // Throttling is now off at the server, but the client still refuses while cooling down,
        // both at once and after 59 minutes. The zero count shows that none of these calls, the
        // throttled one included, is in the server's list of assignment requests.
        assertUpdateFails(client);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        assertUpdateFails(client);
        assertEquals(0, mWeblab.assignmentRequests().size());

        // 59 plus 61 minutes is two hours in all, past the cooldown, so update reaches the server
        // again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        assertTrue(client.update());
        assertEquals("T1", treatment(client, A));
    }

    /**
     * fail throws an AssertionError, which this catch doesn't take, so an update that succeeds
     * still fails the test.
     */
    private static void assertUpdateFails(IMobileWeblabClient client) {
        try {
            client.update();
            fail("update should fail");
        } catch (MobileWeblabException expected) {
        }
    }

    @Test
    public void anAssignmentIsFetchedAgainOnlyOnceItsMaxAgeHasPassed() throws Exception {
        IMobileWeblabClient fresh = newClient("123", A);
        assertTrue(fresh.update());
        treatment(fresh, A);
        // With an hour of max age, reading the treatment asks for nothing new, and the pause gives
        // any background request time to arrive.
        Thread.sleep(200);
        assertEquals(1, mWeblab.assignmentRequests().size());

        // A max age of 0 makes the assignment stale as soon as it arrives, so reading it leads to
        // a third request after the two updates.
        mWeblab.setMaxAge(0);
        IMobileWeblabClient expiring = newClient("456", A);
        assertTrue(expiring.update());
        treatment(expiring, A);
        waitFor(() -> mWeblab.assignmentRequests().size() == 3);
    }

    @Test
    public void aTriggerAnsweredWithAnotherAllocationAdoptsIt() throws Exception {
        assertTrue(newClient("123", A).update());
        // a restarted client: Repository holds back changes within 10 minutes of the first one
        IMobileWeblabClient client = newClient("123", A);
        mWeblab.assign(A, "T5", "v2", true);

        // The server now holds T5 v2 for A while the client holds T1 v1, so the trigger is
        // answered as a mismatch and the client takes on T5.
        assertEquals(MobileWeblabTriggerResult.ALLOCATION_MISMATCH, trigger(client, A));
        assertEquals("T5", treatment(client, A));
    }

    @Test
    public void aSingleWeblabTooLongForARequestFailsTheUpdate() throws Exception {
        IMobileWeblabClient client = newClient("123", A);
        // Ten characters can't hold even one weblab, so no split is small enough and A keeps its
        // default.
        mWeblab.setMaxUriLength(10);
        assertUpdateFails(client);
        assertEquals("C", client.getWeblab(A).getTreatmentAndRecordTrigger().getTreatment());
    }
}
