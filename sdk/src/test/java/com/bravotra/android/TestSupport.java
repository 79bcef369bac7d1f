package com.bravotra.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.bravotra.stub.StubAdServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared by the SDK's tests: a clean SDK per test, the stand-in ad server, bounded waits on the
 * main looper, and the controller WebView whose interface objects a test calls as the script would.
 */
public final class TestSupport {
    public static final String BANNER_INVH = "3f9a1c2e7b5d4e60a8c1f2b3d4e5f601";
    public static final String INTERSTITIAL_INVH = "3f9a1c2e7b5d4e60a8c1f2b3d4e5f602";

    /* The SDK's static state: singletons and flags are dropped, registries emptied */
    private static final String[] STATICS = {"BravotraSDK#instance", "BravotraSDK#initialized",
            "core.MFXStorage#instance", "core.MFXConfiguration#instance", "core.BravotraSettings#instance",
            "core.Networking#instance", "core.javascriptengine.ControllerEngine#instance",
            "core.javascriptengine.ControllerEngine#interstitials", "core.javascriptengine.ControllerEngine#banners",
            "core.javascriptengine.ControllerEngine#natives", "core.javascriptengine.ControllerEngine#interstitialActivities",
            "core.javascriptengine.JavascriptEngine#mRequestQueue", "core.logging.ReportsQueueManager#instance",
            "core.logging.BravoTraReport#sContext", "Ads.InterstitialCommunication#internal_listener",
            "Ads.InterstitialCommunication#interstitialFinishedListeners", "dmp.utils.DMPUtils#sHandler"};

    /**
     * Starts the stand-in server with its data as shipped and drops every SDK singleton, so each
     * test begins as a freshly started app.
     */
    public static StubAdServer freshSdk() throws Exception {
        StubAdServer server = StubAdServer.start();
        server.resetConfig();
        server.setFailing(false);
        server.clearRequests();
        for (String name : STATICS) {
            String[] parts = name.split("#");
            Field f = Class.forName("com.bravotra.android." + parts[0]).getDeclaredField(parts[1]);
            f.setAccessible(true);
            if (f.getType() == boolean.class) {
                f.setBoolean(null, false);
            } else if (f.get(null) instanceof Map) {
                ((Map<?, ?>) f.get(null)).clear();
            } else if (f.get(null) instanceof List) {
                ((List<?>) f.get(null)).clear();
            } else {
                f.set(null, null);
            }
        }
        return server;
    }

    /** Runs the main looper, its clock going with real time, until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The controller's WebView, once the SDK has created it. */
    public static WebView controllerWebView() throws Exception {
        Object controller = field(com.bravotra.android.core.javascriptengine.ControllerEngine.getInstance(), "mController");
        return controller == null ? null : (WebView) field(controller, "webView");
    }

    public static Object controllerObject(String name) throws Exception {
        return shadowOf(controllerWebView()).getJavascriptInterface(name);
    }

    /** The last JavaScript the SDK evaluated in the controller. */
    public static String lastControllerCall() throws Exception {
        WebView webView = controllerWebView();
        return webView == null ? "" : String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    private static String handledCall = null;

    /** Waits until the SDK asks the controller's function for another ad, and returns the ad's guid. */
    public static String awaitControllerCall(final String function) throws Exception {
        final Pattern call = Pattern.compile(function + "\\(\"([^\"]+)\"");
        waitFor(function, () -> call.matcher(lastControllerCall()).find() && !lastControllerCall().equals(handledCall));
        handledCall = lastControllerCall();
        Matcher m = call.matcher(handledCall);
        m.find();
        return m.group(1);
    }

    public static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
