package com.bridarex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.WindowManager;
import android.webkit.WebView;
import androidx.appcompat.app.AppCompatDelegate;
import com.bridarex.app.host.Host;
import com.bridarex.app.host.MainHost;
import com.bridarex.app.share.ShareImportStore;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private Host start(Intent intent) throws Exception {
        return Host.start(intent, new PrintStream(printed, true, UTF_8));
    }

    /** What the host printed since the last look. */
    private String output() {
        String text = printed.toString(UTF_8);
        printed.reset();
        return text;
    }

    @Test
    public void startsWithAllPluginsAndSetsAppearance() throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
        assertEquals(16, host.appPlugins().size());

        JSONObject dark = host.call("BridaRexAppearance", "setMode", new JSONObject().put("mode", "dark"));
        assertTrue(dark.toString(), dark.getBoolean("success"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, host.activity.getDelegate().getLocalNightMode());
        assertEquals("dark", host.activity.getSharedPreferences("bridarex_appearance", 0).getString("mode", null));

        JSONObject sepia = host.call("BridaRexAppearance", "setMode", new JSONObject().put("mode", "sepia"));
        assertFalse(sepia.toString(), sepia.getBoolean("success"));
    }

    @Test
    public void startAppliesStoredAppearanceAndCapturesShare() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("bridarex_appearance", 0).edit().putString("mode", "dark").commit();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see https://example.org/a");
        Host host = start(share);
        WebView webView = host.webView();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, host.activity.getDelegate().getLocalNightMode());
        assertEquals(Color.parseColor("#14161C"), shadowOf(webView).getBackgroundColor());
        assertFalse(webView.getSettings().supportZoom());
        assertTrue(ShareImportStore.readJson(host.activity).contains("example.org"));

        host.call("BridaRexAppearance", "setMode", new JSONObject().put("mode", "light"));
        assertEquals(Color.parseColor("#F7F6F3"), shadowOf(host.webView()).getBackgroundColor());
    }

    @Test
    public void performanceMarkersPassOnlyAllowedNamesAndSources() throws Exception {
        Host host = start(new Intent(Intent.ACTION_MAIN));
        MainHost.perf(host, "{\"name\":\"tabSwitch\",\"durationMs\":42.5,\"source\":\"cache\"}");
        assertTrue(output().contains("marker=tabSwitch durationMs=42.500 source=cache"));
        MainHost.perf(host, "{\"name\":\"tabSwitch\",\"durationMs\":7,\"source\":\"guess\"}");
        assertTrue(output().contains("marker=tabSwitch durationMs=7.000 source=none"));
        assertFalse(host.activity.getFullyDrawnReporter().isFullyDrawnReported());

        // refused: unknown name, no or bad duration, malformed or oversized payload
        for (String refused : new String[] {"secretMarker", "tabSwitch", "{\"name\":\"tabSwitch\",\"durationMs\":-1}",
                "{\"name\":\"tabSwitch\",\"durationMs\":\"soon\"}", "{\"name\":",
                "{\"name\":\"tabSwitch\",\"durationMs\":1,\"pad\":\"" + "x".repeat(500) + "\"}"}) {
            MainHost.perf(host, refused);
            assertFalse(refused, output().contains("marker="));
        }
        // a content marker takes the native clock, whatever the page says, and reports fully drawn
        MainHost.perf(host, "{\"name\":\"homeContentVisible\",\"durationMs\":-1,\"source\":\"cache\"}");
        assertTrue(output().contains("marker=homeContentVisible durationMs="));
        assertTrue(host.activity.getFullyDrawnReporter().isFullyDrawnReported());
    }

    @Test
    @Config(qualifiers = "w1080dp-h2400dp")
    public void screenshotIsScaledJpegOrUnavailable() throws Exception {
        Host host = start(new Intent(Intent.ACTION_MAIN));
        JSONObject shot = host.call("FeedbackScreenshot", "capture", new JSONObject()).getJSONObject("data");
        assertEquals("image/jpeg", shot.getString("mimeType"));
        assertEquals(720, shot.getInt("width"));
        assertEquals(1600, shot.getInt("height"));
        assertTrue(shot.getString("base64").startsWith("/9j/"));

        // below the 640 floor; and a secure window, which the WebView is drawn for instead of copied
        host.call("BiometricAuth", "setPrivacyScreen", new JSONObject().put("enabled", true));
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        shot = host.call("FeedbackScreenshot", "capture", new JSONObject().put("maxDimension", 10)).getJSONObject("data");
        assertEquals(288, shot.getInt("width"));
        assertEquals(640, shot.getInt("height"));

        MainHost.focus(host, false);
        assertTrue(host.call("FeedbackScreenshot", "capture", new JSONObject()).getJSONObject("data").getBoolean("unavailable"));
    }

    @Test
    public void shakeAfterSettlingThenCooldown() throws Exception {
        Host host = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(host.call("FeedbackShake", "isSupported", null).getJSONObject("data").getBoolean("supported"));
        host.post("FeedbackShake", "addListener", new JSONObject().put("eventName", "shake"));
        host.call("FeedbackShake", "setEnabled", new JSONObject().put("enabled", true));
        JSONArray shake = new JSONArray("[1,3,1,3,1,3]");
        MainHost.shake(host, shake, 100); // within the settling second
        assertFalse(output().contains("<- event"));
        host.advance(1000);
        MainHost.shake(host, shake, 100);
        assertTrue(output().contains("<- event FeedbackShake.shake {}"));
        MainHost.shake(host, shake, 100); // cooldown
        host.advance(5000);
        MainHost.shake(host, new JSONArray("[1,2,1,2,1,2]"), 100); // too weak
        assertFalse(output().contains("<- event"));

        host.call("FeedbackShake", "setEnabled", new JSONObject().put("enabled", false));
        host.advance(1000);
        MainHost.shake(host, shake, 100);
        assertFalse(output().contains("<- event"));
    }

    @Test
    public void shakeDetectorNeedsThreeArmedPeaksWithinOneSecond() {
        MainActivity.FeedbackShakeDetector detector = new MainActivity.FeedbackShakeDetector();
        assertFalse(detector.record(3, 0)); // nothing counts before the first reset
        detector.reset(0);
        assertFalse(peaks(detector, 900)); // settling
        assertFalse(peaks(detector, 1000, 1600, 2200)); // 1000 has left the window by 2200
        assertTrue(peaks(detector, 2350));
        assertFalse(peaks(detector, 2500, 2700, 7300)); // cooldown until 7350
        assertFalse(peaks(detector, 7400, 7450, 7600)); // 7450 is within 120 ms of 7400
        assertTrue(peaks(detector, 7800));
        detector.record(1, 12900);
        detector.record(3, 13000);
        detector.record(2, 13100); // 2 g does not re-arm
        detector.record(3, 13200);
        assertFalse(peaks(detector, 13400));
        assertTrue(peaks(detector, 13600));
    }

    /** A dip to 1 g 50 ms before each 3 g peak; the last peak's result. */
    private static boolean peaks(MainActivity.FeedbackShakeDetector detector, long... times) {
        boolean shake = false;
        for (long t : times) {
            detector.record(1, t - 50);
            shake = detector.record(3, t);
        }
        return shake;
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void keyboardHeightReachesPageInCssPixels() throws Exception {
        Host host = start(new Intent(Intent.ACTION_MAIN));
        output();
        MainHost.keyboard(host, 840);
        assertTrue(output().contains("js window.dispatchEvent(new CustomEvent('nativekeyboard',{detail:{height:320}}))"));
        MainHost.keyboard(host, 840);
        assertFalse(output().contains("nativekeyboard"));
        MainHost.keyboard(host, 0);
        assertTrue(output().contains("{detail:{height:0}}"));
    }

    @Test
    public void watchdogReloadsThenServesOfflinePageWithListedPlugins() throws Exception {
        Host host = start(new Intent(Intent.ACTION_MAIN));
        WebView webView = host.webView();
        String appUrl = host.activity.getBridge().getAppUrl(), errorUrl = host.activity.getBridge().getErrorUrl();
        host.advance(30_000);
        assertEquals(3, output().split("reload attempt", -1).length - 1);
        assertEquals(appUrl, shadowOf(webView).getLastLoadedUrl());
        host.advance(10_000);
        assertEquals(errorUrl, shadowOf(webView).getLastLoadedUrl());

        MainHost.offlinePage(host, "GET", null);
        String served = output();
        assertTrue(served, served.contains("plugins [DocumentOfflineStorage, BiometricAuth])</script><meta charset=\"utf-8\">"));
        MainHost.offlinePage(host, "POST", null);
        assertFalse(output().contains("<script>"));
    }

    @Test
    public void finishedPageStopsWatchdog() throws Exception {
        Host host = start(new Intent(Intent.ACTION_MAIN));
        MainHost.pageFinished(host, null);
        host.advance(45_000);
        String printed = output();
        assertTrue(printed.contains("marker=firstWebDocumentLoaded"));
        assertFalse(printed.contains("stalled"));
    }

    @Test
    public void rendererCrashRecreatesUntilFourthWithinWindow() throws Exception {
        Host host = start(new Intent(Intent.ACTION_MAIN));
        MainHost.rendererGone(host);
        host.advance(16_000); // a gap over 15 s starts the count again
        for (String result : new String[] {"recreated", "recreated", "recreated", "finishing"}) {
            MainHost.rendererGone(host);
            assertTrue(output().contains("WebView destroyed true, detached true, activity " + result));
            host.advance(4_000);
        }
    }
}
