package com.amazon.edu.dialog.application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.amazon.edu.dialog.application.analytics.AnalyticsAttribute;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.network.AMZNApiInterface;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.ReplacementServer;

/** The application as the manifest starts it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class DialogApplicationTest {

    private static ReplacementServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = ReplacementServer.start();
        System.setProperty(AMZNApiInterface.BASE_URL_PROPERTY, sServer.httpUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(AMZNApiInterface.BASE_URL_PROPERTY);
        sServer.stop();
    }

    private static DialogApplication app() {
        return (DialogApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startsWiredAndReportsTheStartTime() {
        DialogApplication app = app();
        assertNotNull(app.getUserManager().getWeblabManager());
        assertNotNull(app.getServerSettingsManager().getCachedServerSettings());
        assertNotNull(app.getParentDashboardManager());
        assertNotNull(app.getInAppNotficationCache());
        assertNotNull(app.getCustomTypeface("fonts/OpenDyslexic-Regular.otf"));

        DialogApplication.stopAndReportAnalyticsTimer(AnalyticsTag.APP_STARTED, new AnalyticsAttribute("screen", "test"));
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            reported |= item.msg.matches("APP_STARTED \\[\\] \\[screen=test\\] duration=\\d+ms");
        }
        assertTrue(reported);
    }
}
