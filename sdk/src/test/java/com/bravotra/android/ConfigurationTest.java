/*
 * Robolectric tests of configuration loading against a stub ad server started by freshSdk.
 * makeSureConfigsAreLoaded records the completion and its error in result; nextConfigPoll advances
 * the main looper by an hour and waits until the stub has seen the expected number of /api/init
 * polls. The first test checks the loaded values and the DMP post, and how changed config fields
 * take effect on later polls. The second checks a failed load and the recovery after it.
 */
package com.bravotra.android;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.stub.StubAdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConfigurationTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Slot 0 marks completion; slot 1 holds the error, which is null on success.
     */
    final String[] result = new String[2];

    void makeSureConfigsAreLoaded() throws Exception {
        MFXStorage.sharedInstance(ctx);
        MFXConfiguration.sharedInstance(ctx).makeSureConfigsAreLoaded(ctx, (error, value) -> {
            result[0] = "done";
            result[1] = error;
        });
        waitFor("configs", () -> result[0] != null);
    }

    void nextConfigPoll(StubAdServer server, int polls) throws Exception {
        // Moves the main looper's clock forward one hour so the poll scheduled on it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        waitFor("config poll", () -> server.requests("/api/init").size() == polls);
        // The sleep and a second idle let the poll's answer be posted to the main looper and
        // handled before the test reads the config.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configurationSyncsAndFollowsTheServer() throws Exception {
        StubAdServer server = freshSdk();
        makeSureConfigsAreLoaded();
        assertNull(result[1]);
        MFXConfiguration config = MFXConfiguration.sharedInstance(ctx);
        assertTrue(config.getControllerScript(ctx).contains("2.4.1"));
        assertTrue(config.openInExternal(BANNER_INVH));
        assertFalse(config.openInExternal(INTERSTITIAL_INVH));
        assertEquals(45, config.getPublicationRefreshPeriod(BANNER_INVH));
        assertEquals(-1, config.getPublicationRefreshPeriod(INTERSTITIAL_INVH));
        assertEquals(INTERSTITIAL_INVH, config.getPublicationForInvh(INTERSTITIAL_INVH).getString("invh"));
        assertEquals(1, config.getInterstitialVideoTreatment(ctx));
        waitFor("DMP post", () -> !server.requests("/api/dmp").isEmpty());
        JSONObject dmp = new JSONObject(server.requests("/api/dmp").get(0).body);
        assertEquals("com.bravotra.android", dmp.getString("app"));
        // The version is compared exactly, with a delta of 0.
        assertEquals(1.006, dmp.getDouble("version"), 0);

        server.putConfig("USE_DMP", false);
        nextConfigPoll(server, 2);
        // The second poll sends the stored config's timestamp as config_ts.
        assertEquals("1700000000000", server.requests("/api/init").get(1).query.get("config_ts"));
        // Only USE_DMP changed before this poll; CONFIGURATION_TS did not.
        assertTrue("an \"ok\" answer keeps the stored config", config.needToStartDMP(ctx));

        // Raising CONFIGURATION_TS and setting FORCE_UPDATE makes the third poll turn DMP off and
        // fetch the scripts a second time.
        server.putConfig("CONFIGURATION_TS", 1700000000001L);
        server.putConfig("FORCE_UPDATE", true);
        nextConfigPoll(server, 3);
        waitFor("DMP off", () -> config.getUseDMPOrUnknown(ctx) == MFXConfiguration.USE_DMP_NO);
        waitFor("forced scripts update", () -> server.requests("/api/scripts").size() == 2);
    }

    @Test
    public void serverErrorGivesNoConfigUntilTheServerAnswers() throws Exception {
        StubAdServer server = freshSdk();
        server.setFailing(true);
        makeSureConfigsAreLoaded();
        // With the server failing, the load completes with the error "no config".
        assertEquals("no config", result[1]);

        server.setFailing(false);
        final List<String> results = new ArrayList<>();
        MFXConfiguration.sharedInstance(ctx).makeSureConfigsAreLoaded(ctx, (error, value) -> results.add(String.valueOf(error)));
        waitFor("configs", () -> results.contains("null"));
        // After recovery, a second load completes exactly once and with no error.
        assertEquals("the failed run's flags are not reused", List.of("null"), results);
    }
}
