package com.bridarex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;
import com.bridarex.app.MainActivity;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;
import com.bridarex.standin.HostNetwork;
import com.bridarex.standin.StandInServer;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: starts MainActivity, posts plugin calls through the bridge's
 * MessageHandler as the page's native bridge does, and reads back what the app sends to the page.
 */
public final class Host {
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** The stand-in for the servers the app calls; https requests go to it (HostNetwork). */
    public final StandInServer standIn;
    final PrintStream out;
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, JSONObject> replies = new HashMap<>();
    /** What a calls file can name as "$path" (HostValues): reply fields and host-event values. */
    public final Map<String, Object> values = new HashMap<>();
    private int nextCallbackId = 1;
    private int scriptsSeen = 0;
    private int logsSeen = 0;

    private Host(ActivityController<MainActivity> controller, StandInServer standIn, PrintStream out) {
        this.controller = controller;
        this.standIn = standIn;
        this.activity = controller.get();
        this.out = out;
    }

    /** Starts MainActivity (with the given launch intent, or a plain launcher start). */
    public static Host start(Intent intent, PrintStream out) throws Exception {
        StandInServer standIn = StandInServer.start();
        HostNetwork.pointAt(standIn);
        // Bridge.isMinimumWebViewInstalled() reads the WebView package, null under Robolectric.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        startProcess(RuntimeEnvironment.getApplication());
        MainHost.addAccelerometer();
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        Host host = new Host(Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true), standIn, out);
        host.logsSeen = 0;
        host.drain();
        return host;
    }

    /**
     * The system's part of a process start: a new process has the libraries' static state new (the
     * JVM lives on between tests, so androidx.startup's and WorkManager's singletons are cleared),
     * and Android creates each content provider that the app's manifest declares before any other
     * component, as Robolectric does not.
     */
    @SuppressWarnings("unchecked")
    private static void startProcess(Application app) throws Exception {
        for (Field field : List.of(AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), WorkManagerImpl.class.getDeclaredField("sDefaultInstance"))) {
            field.setAccessible(true);
            field.set(null, null);
        }
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    public WebView webView() {
        return controller.get().getBridge().getWebView(); // the recreated activity's, after a recreate
    }

    /** The app's own plugins that the bridge holds, by JS name. */
    public Set<String> appPlugins() throws ReflectiveOperationException {
        Field field = activity.getBridge().getClass().getDeclaredField("plugins");
        field.setAccessible(true);
        Set<String> names = new TreeSet<>();
        for (Object handle : ((Map<?, ?>) field.get(activity.getBridge())).values()) {
            PluginHandle plugin = (PluginHandle) handle;
            if (plugin.getInstance().getClass().getName().startsWith("com.bridarex.")) {
                names.add(plugin.getId());
            }
        }
        return names;
    }

    /** Posts a call as the page does; returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        if ("addListener".equals(methodName) && options != null) {
            listeners.put(callbackId, pluginId + "." + options.optString("eventName"));
        }
        out.println("-> " + pluginId + "." + methodName + " " + message.get("options"));
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Posts a call and waits for its reply (null if none came within the time). */
    public JSONObject call(String pluginId, String methodName, JSONObject options, long waitMs) throws Exception {
        String callbackId = post(pluginId, methodName, options);
        return awaitReply(callbackId, waitMs);
    }

    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return call(pluginId, methodName, options, 20_000);
    }

    public JSONObject awaitReply(String callbackId, long waitMs) throws Exception {
        long deadline = System.currentTimeMillis() + waitMs;
        while (true) {
            drain();
            JSONObject reply = replies.remove(callbackId);
            if (reply != null || System.currentTimeMillis() > deadline) {
                return reply;
            }
            Thread.sleep(10);
        }
    }

    /** Runs what is due on the main looper, without moving the clock. */
    public void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        printNew();
    }

    /** Moves the main looper's clock on, running what falls due. */
    public void advance(long ms) {
        for (long done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - done)));
            printNew();
        }
    }

    /** Prints each reply, event, other script and app log line that came since the last look. */
    private void printNew() {
        List<String> fresh;
        synchronized (RecordingWebView.SCRIPTS) {
            fresh = new ArrayList<>(RecordingWebView.SCRIPTS.subList(scriptsSeen, RecordingWebView.SCRIPTS.size()));
            scriptsSeen = RecordingWebView.SCRIPTS.size();
        }
        for (String script : fresh) {
            if (script.startsWith(REPLY_PREFIX)) {
                printReply(script.substring(REPLY_PREFIX.length(), script.length() - 1));
            } else {
                out.println("js " + (script.length() > 400 ? script.substring(0, 400) + "…" : script));
            }
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logsSeen; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            if (item.tag != null && APP_TAGS.stream().anyMatch(item.tag::startsWith)) {
                out.println("log " + "VDIWE".charAt(Math.max(0, Math.min(4, item.type - Log.VERBOSE))) + "/" + item.tag + ": " + item.msg
                    + (item.throwable != null ? " (" + item.throwable + ")" : ""));
            }
        }
        logsSeen = logs.size();
    }

    private static final Set<String> APP_TAGS = new HashSet<>(List.of("BridaRex", "Capacitor/Plugin", "Widget", "Glance", "Document", "Share", "Chat"));

    private void printReply(String json) {
        try {
            JSONObject reply = new JSONObject(json);
            String callbackId = reply.optString("callbackId");
            String name = reply.optString("pluginId") + "." + reply.optString("methodName");
            boolean ok = reply.optBoolean("success");
            Object body = ok ? reply.opt("data") : reply.opt("error");
            if (listeners.containsKey(callbackId)) {
                out.println("<- event " + listeners.get(callbackId) + " " + body);
            } else {
                out.println("<- " + name + (ok ? " resolved " : " rejected ") + body);
                if (ok) {
                    HostValues.record(values, "", body);
                }
            }
            replies.put(callbackId, reply);
        } catch (Exception e) {
            out.println("<- (unreadable) " + json);
        }
    }
}
