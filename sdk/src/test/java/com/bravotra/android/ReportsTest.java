/*
 * Checks what the SDK reports to the server's logs and reporting paths. Failure and crash reports
 * must be sent only after crash reporting is turned on in BravotraSettings. Event logs in
 * ReportsQueueManager must be held while the reporting flag is off and sent together once it turns
 * on.
 */
package com.bravotra.android;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;


import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.BravoTraRunnable;
import com.bravotra.stub.StubAdServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReportsTest {
    static final String LOGS = "/api/logs/errors/native";
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void crashReportsAreSentOnlyWhenCrashReportingIsOn() throws Exception {
        StubAdServer server = freshSdk();
        MFXStorage.sharedInstance(ctx);
        BravoTraReport.register(ctx);
        // Crash reporting is still off, so this failure must not be sent, which the exact count of
        // two at 422 checks.
        MFXUtils.call_onInterstitialFailed(ctx, "not sent");

        BravotraSettings.getInstance(ctx).setAnalyticsPrefReportCrashEvents(ctx, true);
        MFXUtils.call_onBannerFailed(ctx, "banner broke");
        // The exception thrown inside bravoTraRun is expected to become the second report rather
        // than escape the looper's idle.
        new Handler(Looper.getMainLooper()).post(new BravoTraRunnable(ctx) {
            @Override
            public void bravoTraRun() {
                throw new IllegalStateException("boom");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("crash reports", () -> server.requests(LOGS).size() == 2);
        // After the count reaches two, this pause gives a stray third report time to arrive so the
        // equality below would catch it.
        Thread.sleep(200);
        List<StubAdServer.Request> reports = server.requests(LOGS);
        assertEquals(2, reports.size());
        assertEquals("banner broke", reports.get(0).params.get("message"));
        assertEquals("crash", reports.get(1).params.get("type"));
        assertTrue(reports.get(1).params.get("message").contains("boom"));
    }

    @Test
    public void eventLogIsQueuedUntilReportingIsOn() throws Exception {
        StubAdServer server = freshSdk();
        MFXStorage.sharedInstance(ctx);
        final boolean[] loaded = {false};
        // Configuration is loaded first and the test waits for its callback before starting the
        // analytics session.
        MFXConfiguration.sharedInstance(ctx).makeSureConfigsAreLoaded(ctx, (error, value) -> loaded[0] = true);
        waitFor("configs", () -> loaded[0]);

        ReportsQueueManager reports = ReportsQueueManager.getInstance();
        reports.initAnalyticsSession(ctx, BANNER_INVH, "banner");
        // The lower-case key turns reporting off, so the next event is only queued.
        reports.updateFlags("{\"reporting\":false}");
        // getLineNumber gives this line's number; the assertion at 445 recomputes it as its own
        // line minus 6, so the gap between the two lines must stay at six.
        reports.addEventLog("queued", "banner", ReportsQueueManager.getLineNumber());
        // The test expects the upper-case key to switch reporting on as well.
        reports.updateFlags("{\"REPORTING\":true}");
        // Logging with reporting on triggers a send that also carries the event queued earlier.
        reports.addEventLog("sent", "banner", 7);
        waitFor("event log", () -> !server.requests("/api/reporting").isEmpty());
        StubAdServer.Request log = server.requests("/api/reporting").get(0);
        assertEquals(BANNER_INVH, log.params.get("invh"));
        assertTrue(log.params.get("events").contains("\"event\":\"queued\",\"adType\":\"banner\",\"line\":" + (new Throwable().getStackTrace()[0].getLineNumber() - 6)));
    }
}
