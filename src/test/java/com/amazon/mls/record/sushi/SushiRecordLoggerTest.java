/*
 * Runs SushiRecordLogger against a local server whose metrics upload endpoint answers with a
 * status the test sets. Records logged between uploads are stored as files under the pmet
 * directory of the app's files dir. Each file is sent as one JSON array, with its records joined
 * by a comma and a newline. logger() builds a fresh logger over the same directory each time,
 * which lets the restart test check that files outlive the logger object.
 */
package com.amazon.mls.record.sushi;

import static org.junit.Assert.assertEquals;

import com.amazon.mls.record.RecordLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import server.MetricsUploadService;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SushiRecordLoggerTest {
    private ReplacementServer mServer;
    private MetricsUploadService mUpload;
    private File mDir;

    @Before
    public void setUp() throws Exception {
        mServer = ReplacementServer.start();
        mServer.pointWeblabAndMetricsHere();
        mUpload = mServer.metricsUpload();
        mDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pmet");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private RecordLogger logger() {
        return new SushiRecordLogger.Builder().withSushiSourceGroup("/1/events/test").withLoggerId("Test")
                .withParentDir(mDir).build();
    }

    @Test
    public void filesRefusedByTheServerAreKeptForLaterAndFilesRejectedAreDropped() {
        RecordLogger logger = logger();
        mUpload.setStatus(503);
        logger.logRecord("{\"n\":1}");
        // The 503 answer means nothing is accepted, and the file is kept for the next upload.
        logger.uploadRecords();
        assertEquals(0, mUpload.documents().size());

        mUpload.setStatus(200);
        logger.logRecord("{\"n\":2}");
        logger.logRecord("{\"n\":3}");
        logger.uploadRecords();
        // The kept file goes first, then the file made after the failed upload, so record 1
        // travels alone.
        assertEquals(Arrays.asList("[{\"n\":1}]", "[{\"n\":2},\n{\"n\":3}]"), mUpload.documents());

        mUpload.setStatus(400);
        logger.logRecord("{\"n\":4}");
        // After the 400 the file holding record 4 is gone: the next successful upload sends
        // nothing, and the count stays at 2.
        logger.uploadRecords();
        mUpload.setStatus(200);
        logger.uploadRecords();
        assertEquals(2, mUpload.documents().size());
    }

    @Test
    public void recordsNotYetUploadedSurviveARestart() {
        // No upload runs between the two loggers, so records 5 and 6 arrive in a single document.
        logger().logRecord("{\"n\":5}");
        RecordLogger restarted = logger();
        restarted.logRecord("{\"n\":6}");
        restarted.uploadRecords();
        assertEquals(Arrays.asList("[{\"n\":5},\n{\"n\":6}]"), mUpload.documents());
    }
}
