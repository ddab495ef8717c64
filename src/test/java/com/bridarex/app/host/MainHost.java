/*
 * Handles the host events HostEvents sends here for MainActivity. Each handler reaches the running
 * activity through host.controller, then works on the WebView's shadow and its WebViewClient, the
 * SensorManager shadow or the window. It drains the host so posted work runs, then prints a line
 * to host.out. addAccelerometer must run before the activity starts so that it finds a sensor. The
 * crash path runs crash, then the app's uncaught handler on a worker thread, then the next started
 * activity, then crashScreen.
 */
package com.bridarex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.bridarex.app.CrashReportActivity;
import com.bridarex.app.CrashStore;
import com.bridarex.app.MainActivity;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part in MainActivity's own jobs: the page's performance marker, the accelerometer,
 * window focus, the keyboard, the WebView's renderer and page loads, and an uncaught exception.
 */
public final class MainHost {
    private MainHost() {}

    /** The device's accelerometer (Robolectric's SensorManager has none): there before the app starts. */
    static void addAccelerometer() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Adds the sensor only if none exists, so repeated calls never add a second accelerometer.
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
    }

    static void run(Host host, JSONObject step) throws Exception {
        switch (step.getString("host")) {
            case "perf": perf(host, step.getString("message")); break;
            case "focus": focus(host, step.getBoolean("hasFocus")); break;
            // everyMs defaults to 100.
            case "shake": shake(host, step.getJSONArray("g"), step.optLong("everyMs", 100)); break;
            case "keyboard": keyboard(host, step.getInt("heightPx")); break;
            case "rendererGone": rendererGone(host); break;
            // A missing url gives null, and pageFinished then uses the app URL.
            case "pageFinished": pageFinished(host, step.optString("url", null)); break;
            case "loadedUrl": loadedUrl(host); break;
            case "offlinePage": offlinePage(host, step.optString("method", "GET"), step.optString("url", null)); break;
            case "crash": crash(host, step.getString("message")); break;
            // HostEvents sends only "crashScreen" to this branch. The bare intent has no report
            // extra.
            default: crashScreen(host, new Intent(RuntimeEnvironment.getApplication(), CrashReportActivity.class)); break;
        }
    }

    private static MainActivity activity(Host host) {
        // The controller's current activity. rendererGone compares it before and after to tell
        // whether it was recreated.
        return host.controller.get();
    }

    private static WebView webView(Host host) {
        return activity(host).getBridge().getWebView();
    }

    private static WebViewClient client(Host host) {
        // Whatever WebViewClient the app set on the WebView.
        return shadowOf(webView(host)).getWebViewClient();
    }

    /** The page posts a marker to window.bridaRexPerformance (off the UI thread, as a JS interface runs). */
    public static void perf(Host host, String message) throws Exception {
        host.out.println("host page bridaRexPerformance.postMessage " + message);
        // The object the app registered under that name. The cast fails if it registered another
        // type.
        MainActivity.NativePerformanceJavascriptInterface page = (MainActivity.NativePerformanceJavascriptInterface)
            shadowOf(webView(host)).getJavascriptInterface("bridaRexPerformance");
        // Runs on its own thread, as a JS interface call would. join waits for it, and drain then
        // runs whatever it posted to the main looper.
        Thread thread = new Thread(() -> page.postMessage(message), "JavaBridge");
        thread.start();
        thread.join();
        host.drain();
        host.out.println("host fully drawn reported: " + activity(host).getFullyDrawnReporter().isFullyDrawnReported());
    }

    /** The window gains or loses focus (e.g. a system dialog over the app). */
    public static void focus(Host host, boolean hasFocus) {
        host.controller.windowFocusChanged(hasFocus);
        host.drain();
        host.out.println("host window focus " + hasFocus);
    }

    /** The accelerometer reads these magnitudes (in g, along z), one every everyMs. */
    public static void shake(Host host, JSONArray g, long everyMs) throws Exception {
        SensorManager sensors = (SensorManager) activity(host).getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        host.out.println("host accelerometer " + g + " g every " + everyMs + " ms (" + shadowOf(sensors).getListeners().size() + " listening)");
        for (int i = 0; i < g.length(); i++) {
            // Time advances before each reading, so readings are everyMs apart. For example, g [1,
            // 3] with 100 gives two events 100 ms apart with z of 9.80665 and 29.41995 m/s².
            host.advance(everyMs);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[] {0f, 0f, (float) (g.getDouble(i) * SensorManager.STANDARD_GRAVITY)})
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
            host.drain();
        }
    }

    /** The keyboard opens or closes: the IME inset reaches the decor view. */
    public static void keyboard(Host host, int heightPx) {
        View decor = activity(host).getWindow().getDecorView();
        host.out.println("host keyboard inset " + heightPx + " px (density " + decor.getResources().getDisplayMetrics().density + ")");
        // A heightPx of 0 gives a zero bottom inset with the IME not visible, which is how a
        // closed keyboard looks.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, heightPx))
            .setVisible(WindowInsetsCompat.Type.ime(), heightPx > 0)
            .build();
        ViewCompat.dispatchApplyWindowInsets(decor, insets);
        host.drain();
    }

    /** The WebView's renderer process dies. */
    public static void rendererGone(Host host) {
        MainActivity before = activity(host);
        WebView webView = webView(host);
        // Reports a crashed renderer with priority 0. handled is the client's return value.
        boolean handled = client(host).onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        host.drain();
        // If the controller now yields another instance the activity was recreated; otherwise it
        // is finishing or kept.
        host.out.println("host renderer gone: handled " + handled + ", WebView destroyed " + shadowOf(webView).wasDestroyCalled()
            + ", detached " + (webView.getParent() == null) + ", activity "
            + (activity(host) != before ? "recreated" : before.isFinishing() ? "finishing" : "kept"));
    }

    /** The WebView finishes loading the page at url (default: the app URL). */
    public static void pageFinished(Host host, String url) {
        WebView webView = webView(host);
        client(host).onPageFinished(webView, url == null ? activity(host).getBridge().getAppUrl() : url);
        host.drain();
    }

    /** Prints the URL the WebView was last told to load. */
    public static void loadedUrl(Host host) {
        host.out.println("host WebView url " + shadowOf(webView(host)).getLastLoadedUrl());
    }

    /** The WebView requests the bridge's error URL (or url) with this method; prints the served page's head. */
    public static void offlinePage(Host host, String method, String url) throws Exception {
        String target = url == null ? activity(host).getBridge().getErrorUrl() : url;
        // Only GET loads the URL first. Other methods go straight to the interception check.
        if ("GET".equals(method)) {
            webView(host).loadUrl(target);
            host.drain();
            host.out.println("host page " + webView(host).getUrl());
        }
        WebResourceResponse response = client(host).shouldInterceptRequest(webView(host), request(method, target));
        // A null response or body means the client left this request to the WebView.
        if (response == null || response.getData() == null) {
            host.out.println("host " + method + " " + target + ": not served here (" + response + ")");
            return;
        }
        String html = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
        host.out.println("host " + method + " " + target + ": " + response.getMimeType() + ", " + html.length() + " chars, head "
            + shortHead(html));
    }

    /**
     * A main-frame request with no redirect, no gesture and no headers; only method and URL vary.
     */
    static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The page's head, each script cut to its length and the plugins it exposes. */
    public static String shortHead(String html) {
        int start = html.indexOf("<head"), end = html.indexOf("</head>");
        // end + 7 keeps the 7 characters of "</head>".
        String head = start < 0 || end < 0 ? "(none)" : html.substring(start, end + 7);
        // (?s) lets the body span lines and the lazy match takes each script on its own. Only bare
        // "<script>" tags without attributes match.
        Matcher script = Pattern.compile("(?s)<script>(.*?)</script>").matcher(head);
        StringBuilder out = new StringBuilder();
        while (script.find()) {
            // quoteReplacement keeps any $ or \ in the text literal.
            script.appendReplacement(out, Matcher.quoteReplacement("<script>(" + script.group(1).length()
                + " chars, plugins " + exposedPlugins(script.group(1)) + ")</script>"));
        }
        script.appendTail(out);
        // Newlines are removed so the head prints on one line.
        return out.toString().replace("\n", "");
    }

    public static List<String> exposedPlugins(String js) {
        List<String> names = new ArrayList<>();
        // Matches only the exact form p['Name'] = {} with single spaces, and captures Name.
        Matcher plugin = Pattern.compile("p\\['(\\w+)'\\] = \\{\\}").matcher(js);
        while (plugin.find()) {
            names.add(plugin.group(1));
        }
        return names;
    }

    /**
     * An exception goes uncaught on a worker thread: the app's default handler runs there (its
     * process kill ends that thread, see HostProcess). Then the crash screen starts as the handler
     * asked, its text is printed and its copy button tapped.
     */
    public static void crash(Host host, String message) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.out.println("host uncaught " + IllegalStateException.class.getName() + ": " + message + " on thread BridaRexWorker");
        // The exception goes to the thread's uncaught handler, which is the app's default handler
        // if one is set.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "BridaRexWorker");
        worker.start();
        // Waits at most 10 seconds for the thread to end.
        worker.join(10_000);
        host.out.println("host process killed " + ShadowProcess.wasKilled(android.os.Process.myPid())
            + ", stored report " + firstLines(CrashStore.INSTANCE.read(app)));
        // Takes the handler's startActivity intent off the queue, or null if none was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        host.out.println("host started " + (next == null ? "nothing" : next.getComponent().getShortClassName()
            + " flags 0x" + Integer.toHexString(next.getFlags())));
        if (next != null) {
            crashScreen(host, next);
        }
    }

    /** The crash screen starts with this intent (without the report extra: {"host":"crashScreen"}). */
    public static void crashScreen(Host host, Intent intent) {
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();
        List<String> texts = new ArrayList<>();
        // Collects the screen's texts and returns the last Button found.
        Button copy = texts(screen.getWindow().getDecorView(), texts);
        host.out.println("host crash screen " + texts);
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        host.out.println("host tapped \"" + copy.getText() + "\", clipboard "
            + clipboard.getPrimaryClip().getDescription().getLabel() + ": " + firstLines(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }

    public static Button texts(View view, List<String> texts) {
        Button button = null;
        // Button comes before TextView because a Button is also a TextView.
        if (view instanceof Button) {
            button = (Button) view;
            texts.add("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            texts.add(firstLines(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button inner = texts(((ViewGroup) view).getChildAt(i), texts);
                // A later button replaces an earlier one, so the result is the last in depth-first
                // order.
                button = inner != null ? inner : button;
            }
        }
        return button;
    }

    /** A report's lines up to its first stack frame. */
    public static String firstLines(CharSequence text) {
        if (text == null) {
            // Null in gives null out.
            return null;
        }
        String s = text.toString();
        // The end is the newline after the first "\n\tat " line, so that frame is kept. For
        // example, "E: boom\n\tat A.b(A.java:1)\n\tat C.d" becomes "E: boom | \tat A.b(A.java:1)
        // …".
        int at = s.indexOf("\n\tat ");
        int end = at < 0 ? -1 : s.indexOf('\n', at + 1);
        return (end < 0 ? s : s.substring(0, end) + " …").replace("\n", " | ");
    }
}
