/*
 * Records timers and counters through a MetricReporter and checks the lines the metrics factory
 * logs. The reporter is built with program MAP and source request-1. recordTimer and
 * recordCounterEvent name their own source, and their records come out ahead of the reporter's own
 * record. That record holds the counters and timer added to the reporter and appears on flush.
 */
package com.amazon.identity.platform.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MetricReporterTest {

    @Test
    public void countersAndTimersAreRecordedToTheMetricsClient() {
        MetricRecorder recorder = new MetricReporter(RuntimeEnvironment.getApplication(), "MAP", "request-1");
        recorder.recordTimer("request-2", "MAP", 12);
        recorder.recordCounterEvent("request-3", "MAP", "Deregistered");
        // One call gives two counters, the name alone and name:value, each at 1.0.
        recorder.recordCounters("Deregister", "Success");
        // The log shows this value as Bytes=2.0.
        recorder.incrementCounter("Bytes", 2.04);
        recorder.createTimer("NetworkTime").stop();
        recorder.flush();

        // the metrics client stand-in logs each recorded event (the app's weblab metrics too) as "record <program>/<source> counters=… timers=…"
        List<String> recorded = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MetricsFactory")) {
            if (item.msg.startsWith("record MAP/")) {
                recorded.add(item.msg);
            }
        }
        assertEquals(3, recorded.size());
        assertTrue(recorded.get(0), recorded.get(0).startsWith("record MAP/request-2 counters={} timers={request-2=12.0}"));
        assertTrue(recorded.get(1), recorded.get(1).startsWith("record MAP/request-3 counters={Deregistered=1.0}"));
        // The timer's length varies from run to run, so only its digits are matched.
        assertTrue(recorded.get(2), recorded.get(2).matches("record MAP/request-1 counters=\\{Deregister=1.0, "
                + "Deregister:Success=1.0, Bytes=2.0} timers=\\{NetworkTime=\\d+\\.0}.*"));
    }
}
