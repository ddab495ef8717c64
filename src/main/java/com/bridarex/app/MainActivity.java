/*
 * Hosts the app's WebView through Capacitor's BridgeActivity: it registers the native plugins,
 * applies the saved light, dark or system appearance, and guards startup. A watchdog reloads a
 * stalled first navigation, renderer crashes recreate or finish the activity, and the bundled
 * offline page is served with a reduced bridge injected. Performance markers come from native
 * lifecycle callbacks and from the page, through a JavaScript interface that a plugin installs
 * while loading; they are validated, then written to logcat and to trace sections. Lifecycle
 * callbacks keep a resumed flag and a visibility generation counter. The screenshot and shake
 * plugins check these before and after asynchronous work, so a capture is dropped if the window
 * paused or lost focus meanwhile. Keyboard inset heights are forwarded to the page as DOM events.
 */
package com.bridarex.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Base64;
import android.util.Log;
import android.view.PixelCopy;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bridarex.app.biometric.BiometricAuthPlugin;
import com.bridarex.app.documents.DocumentOfflineStoragePlugin;
import com.bridarex.app.documents.DocumentUploadBackgroundPlugin;
import com.bridarex.app.invite.InvitationInstallPlugin;
import com.bridarex.app.knowledgevault.KnowledgeVaultFolderPlugin;
import com.bridarex.app.messaging.FirebaseStatusPlugin;
import com.bridarex.app.premium.FamilyPremiumPlugin;
import com.bridarex.app.recipe.RecipeTextRecognizerPlugin;
import com.bridarex.app.scanner.DocumentScannerPlugin;
import com.bridarex.app.share.NativeSharePlugin;
import com.bridarex.app.share.ShareImportPlugin;
import com.bridarex.app.share.ShareImportStore;
import com.bridarex.app.widgets.WidgetBridgePlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSExport;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  private static final String APPEARANCE_PREFERENCES = "bridarex_appearance";
  private static final String APPEARANCE_MODE_KEY = "mode";
  private static final String PERFORMANCE_INTERFACE_NAME = "bridaRexPerformance";
  private static final String PERFORMANCE_TAG = "BridaRexPerf";
  /**
   * Captured when the class is initialized, so it approximates process start; only the first
   * activity of a process measures its content timeline from here.
   */
  private static final long PROCESS_OBSERVED_AT_MS = SystemClock.elapsedRealtime();
  /**
   * Upper bound for durations reported by the page: one hour, 3,600,000 ms.
   */
  private static final double MAXIMUM_CLIENT_DURATION_MS = 60.0 * 60.0 * 1000.0;
  /**
   * Marker names the page may send; any other name is dropped in handlePerformancePayload before
   * anything is logged.
   */
  private static final Set<String> ALLOWED_PERFORMANCE_MARKERS = new HashSet<>(
    Arrays.asList(
      "appShellReady",
      "appShellVisible",
      "resumeContentReady",
      "homeContentVisible",
      "plannerContentVisible",
      "documentsContentVisible",
      "recipesContentVisible",
      "chatContentVisible",
      "tabSwitch",
      "navigationFirstFrame",
      "navigationLongestFrame",
      "taskToggle",
      "shoppingToggle",
      "boardCardMove"
    )
  );
  /**
   * Sources the page may claim; a missing or unlisted source is replaced by inferredSource.
   */
  private static final Set<String> ALLOWED_PERFORMANCE_SOURCES = new HashSet<>(
    Arrays.asList("cache", "server", "optimistic", "local", "native", "resume")
  );
  /**
   * A renderer crash counts toward this limit only if it comes within RENDER_GONE_WINDOW_MS of the
   * previous one. Up to three such crashes recreate the activity, and the fourth finishes it.
   */
  private static final int MAX_RENDER_GONE_RECOVERIES = 3;
  private static final long RENDER_GONE_WINDOW_MS = 15_000L;
  /**
   * Static, so processStart and appLaunch are emitted once per process even when the activity is
   * recreated.
   */
  private static final AtomicBoolean PROCESS_START_REPORTED = new AtomicBoolean(false);
  private static final AtomicBoolean APP_LAUNCH_REPORTED = new AtomicBoolean(false);
  /**
   * Stays -1 until the first onRestart, so resume markers are never measured during a cold launch.
   */
  private static volatile long foregroundStartedAtMs = -1L;
  private static volatile boolean resumeActiveReportedForCurrentCycle = false;
  /**
   * Static so the crash count survives recreate(), which builds a new activity instance.
   */
  private static long lastRenderProcessGoneAt = 0L;
  private static int renderProcessGoneCount = 0;
  /**
   * Start of this instance's content timeline: process start on first launch, otherwise this
   * instance's onCreate.
   */
  private long contentTimelineStartedAtMs = PROCESS_OBSERVED_AT_MS;
  private boolean performanceInterfaceInstalled = false;
  private boolean fullyDrawnReported = false;
  private boolean firstWebDocumentReported = false;
  private boolean feedbackActivityResumed = false;
  private long feedbackVisibilityGeneration = 0L;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate so the bridge and its views are created under the stored mode;
    // with no stored value the mode is "system".
    applyNativeAppearance(
      getSharedPreferences(APPEARANCE_PREFERENCES, MODE_PRIVATE)
        .getString(APPEARANCE_MODE_KEY, "system")
    );
    // After a recreate() APP_LAUNCH_REPORTED is already true, so appShell and content markers then
    // measure from now rather than from process start.
    contentTimelineStartedAtMs = APP_LAUNCH_REPORTED.get()
      ? SystemClock.elapsedRealtime()
      : PROCESS_OBSERVED_AT_MS;
    if (PROCESS_START_REPORTED.compareAndSet(false, true)) {
      emitPerformanceMarker("processStart", 0.0, "native");
    }
    // Plugins must be registered before super.onCreate, where BridgeActivity builds the bridge
    // from the registered list.
    registerPlugin(NativePerformanceInstallerPlugin.class);
    registerPlugin(BridaRexAppearancePlugin.class);
    registerPlugin(RecipeTextRecognizerPlugin.class);
    registerPlugin(DocumentScannerPlugin.class);
    registerPlugin(DocumentOfflineStoragePlugin.class);
    registerPlugin(DocumentUploadBackgroundPlugin.class);
    registerPlugin(KnowledgeVaultFolderPlugin.class);
    registerPlugin(WidgetBridgePlugin.class);
    registerPlugin(ShareImportPlugin.class);
    registerPlugin(NativeSharePlugin.class);
    registerPlugin(FirebaseStatusPlugin.class);
    registerPlugin(BiometricAuthPlugin.class);
    registerPlugin(FamilyPremiumPlugin.class);
    registerPlugin(InvitationInstallPlugin.class);
    registerPlugin(FeedbackScreenshotPlugin.class);
    registerPlugin(FeedbackShakePlugin.class);
    super.onCreate(savedInstanceState);
    // Captures share data from the launching intent; onNewIntent does the same for intents
    // delivered later.
    ShareImportStore.captureFromIntent(this, getIntent());
    // appLaunch measures from class initialization to the end of bridge creation, once per
    // process.
    if (APP_LAUNCH_REPORTED.compareAndSet(false, true)) {
      emitPerformanceMarker(
        "appLaunch",
        elapsedSince(PROCESS_OBSERVED_AT_MS),
        "native"
      );
    }
    // Every WebView-dependent setup is skipped when the bridge produced no WebView.
    if (bridge != null && bridge.getWebView() != null) {
      applyWebViewBackground();
      installRenderProcessGoneRecovery();
      armColdStartWatchdog();
      applyZoomLock();
      setupKeyboardInjection();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The background colour resource may resolve differently after a night-mode or other
    // configuration change, so it is applied again.
    applyWebViewBackground();
  }

  /**
   * Maps "dark" and "light" to the matching mode and any other value to follow-system. On Android
   * 12 and later the choice is also passed to UiModeManager, so the system knows the app's setting
   * as well as AppCompat.
   */
  private void applyNativeAppearance(String mode) {
    int localNightMode;
    if ("dark".equals(mode)) {
      localNightMode = AppCompatDelegate.MODE_NIGHT_YES;
    } else if ("light".equals(mode)) {
      localNightMode = AppCompatDelegate.MODE_NIGHT_NO;
    } else {
      localNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
      if (uiModeManager != null) {
        uiModeManager.setApplicationNightMode(
          "dark".equals(mode)
            ? UiModeManager.MODE_NIGHT_YES
            : "light".equals(mode) ? UiModeManager.MODE_NIGHT_NO : UiModeManager.MODE_NIGHT_AUTO
        );
      }
    }
    getDelegate().setLocalNightMode(localNightMode);
  }

  /**
   * Null-guarded because configuration changes and the appearance plugin also call it, not only
   * onCreate.
   */
  private void applyWebViewBackground() {
    if (bridge == null || bridge.getWebView() == null) {
      return;
    }
    bridge.getWebView().setBackgroundColor(getColor(R.color.colorBackground));
  }

  /**
   * Turns off pinch zoom and both kinds of zoom controls, so the page keeps a fixed scale.
   */
  private void applyZoomLock() {
    WebView webView = bridge.getWebView();
    if (webView == null) {
      return;
    }
    webView.getSettings().setSupportZoom(false);
    webView.getSettings().setBuiltInZoomControls(false);
    webView.getSettings().setDisplayZoomControls(false);
  }

  // Reloads a stalled first navigation a few times, then shows the offline page.
  private static final long COLD_START_WATCHDOG_INTERVAL_MS = 10_000L;
  /**
   * The watchdog checks every 10 s. With three reloads, the offline page appears about 40 s after
   * arming if no page ever commits: reloads at 10, 20 and 30 s, then the error URL at 40 s.
   */
  private static final int MAX_COLD_START_RELOADS = 3;
  /**
   * Posts to the main looper, so ticks run on the UI thread, where WebView calls must be made.
   */
  private final Handler coldStartWatchdogHandler = new Handler(Looper.getMainLooper());
  /**
   * Kept as a single instance so removeCallbacks can cancel exactly the pending tick.
   */
  private final Runnable coldStartWatchdogTick = this::onColdStartWatchdogTick;
  private boolean firstDocumentFinished = false;
  private int coldStartReloadAttempts = 0;

  /**
   * Removing before posting keeps at most one tick pending; once the first document has finished,
   * arming does nothing.
   */
  private void armColdStartWatchdog() {
    if (firstDocumentFinished) {
      return;
    }
    coldStartWatchdogHandler.removeCallbacks(coldStartWatchdogTick);
    coldStartWatchdogHandler.postDelayed(coldStartWatchdogTick, COLD_START_WATCHDOG_INTERVAL_MS);
  }

  /**
   * Idempotent, because both onPageCommitVisible and onPageFinished call it for every page.
   */
  private void finishFirstDocument() {
    if (firstDocumentFinished) {
      return;
    }
    firstDocumentFinished = true;
    coldStartWatchdogHandler.removeCallbacks(coldStartWatchdogTick);
  }

  /**
   * Each tick either reloads the app URL and re-arms, or, after the reload budget is spent, loads
   * the error URL without re-arming.
   */
  private void onColdStartWatchdogTick() {
    if (firstDocumentFinished || isFinishing() || bridge == null) {
      return;
    }
    WebView webView = bridge.getWebView();
    if (webView == null) {
      return;
    }
    if (coldStartReloadAttempts < MAX_COLD_START_RELOADS) {
      coldStartReloadAttempts += 1;
      Log.w(
        "BridaRexBoot",
        "first navigation stalled (" + webView.getProgress() + "%) - reload attempt " +
          coldStartReloadAttempts
      );
      webView.loadUrl(bridge.getAppUrl());
      armColdStartWatchdog();
    } else {
      String errorUrl = bridge.getErrorUrl();
      Log.w(
        "BridaRexBoot",
        "first navigation still stalled after " + coldStartReloadAttempts +
          " reloads - showing offline page"
      );
      // With no error URL configured, the WebView stays on the stalled navigation and no further
      // tick is scheduled.
      if (errorUrl != null) {
        webView.loadUrl(errorUrl);
      }
    }
  }

  /**
   * All conditions must hold: resumed, neither finishing nor destroyed, the window focused, and
   * the WebView shown. The screenshot and shake plugins check this before and after their
   * asynchronous steps.
   */
  private boolean canCaptureFeedback() {
    return feedbackActivityResumed &&
      !isFinishing() &&
      !isDestroyed() &&
      getWindow() != null &&
      getWindow().getDecorView().hasWindowFocus() &&
      bridge != null &&
      bridge.getWebView() != null &&
      bridge.getWebView().isShown();
  }

  // Repeated renderer crashes within a short window finish the activity instead of recreating it.
  private void handleRenderProcessGone(WebView webView) {
    // Example with a 15 s window: crashes at 0, 10, 20 and 30 s give counts 1 to 4, so the fourth
    // finishes the activity. Crashes at 0 and 16 s give 1 and then 1 again, because the gap resets
    // the count.
    long now = SystemClock.elapsedRealtime();
    if (now - lastRenderProcessGoneAt > RENDER_GONE_WINDOW_MS) {
      renderProcessGoneCount = 0;
    }
    lastRenderProcessGoneAt = now;
    renderProcessGoneCount++;
    // The dead WebView is detached from its parent and destroyed before the activity is recreated
    // or finished.
    if (webView != null) {
      ViewParent parent = webView.getParent();
      if (parent instanceof ViewGroup) {
        ((ViewGroup) parent).removeView(webView);
      }
      webView.destroy();
    }
    if (renderProcessGoneCount <= MAX_RENDER_GONE_RECOVERIES) {
      recreate();
      return;
    }
    finish();
  }

  @Override
  public void onResume() {
    // Set before super.onResume, so plugin resume handlers triggered from it already see the
    // activity as resumed.
    feedbackActivityResumed = true;
    super.onResume();
    long startedAt = foregroundStartedAtMs;
    // resumeActive is emitted at most once per restart cycle, timed from onRestart.
    if (startedAt >= 0L && !resumeActiveReportedForCurrentCycle) {
      resumeActiveReportedForCurrentCycle = true;
      emitPerformanceMarker("resumeActive", elapsedSince(startedAt), "native");
    }
  }

  @Override
  public void onDestroy() {
    // Bumping the generation invalidates every screenshot still in flight.
    feedbackActivityResumed = false;
    feedbackVisibilityGeneration += 1;
    coldStartWatchdogHandler.removeCallbacks(coldStartWatchdogTick);
    super.onDestroy();
  }

  @Override
  public void onRestart() {
    // onRestart runs only when returning from the stopped state; resumeActive and
    // resumeContentReady are timed from this point.
    foregroundStartedAtMs = SystemClock.elapsedRealtime();
    resumeActiveReportedForCurrentCycle = false;
    emitPerformanceMarker("resumeStart", 0.0, "native");
    super.onRestart();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent, so later getIntent calls see it rather than the launching one.
    setIntent(intent);
    ShareImportStore.captureFromIntent(this, intent);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Losing focus, for example to a dialog or the notification shade, invalidates pending
    // captures; regaining focus leaves the generation unchanged.
    if (!hasFocus) {
      feedbackVisibilityGeneration += 1;
    }
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Exposed to the page under PERFORMANCE_INTERFACE_NAME. It holds the activity weakly, so the
   * page's reference does not keep a destroyed activity alive.
   */
  public static final class NativePerformanceJavascriptInterface {

    private final WeakReference<MainActivity> activityReference;

    public NativePerformanceJavascriptInterface(MainActivity activity) {
      this.activityReference = new WeakReference<>(activity);
    }

    @JavascriptInterface
    public void postMessage(final String markerName) {
      // JavascriptInterface methods run on a WebView background thread, so the payload is handed
      // to the UI thread, where the activity's fields are read and written.
      MainActivity activity = activityReference.get();
      if (activity == null) {
        return;
      }
      activity.runOnUiThread(() -> dispatchPerformancePayload(activity, markerName));
    }
  }

  @Override
  public void onPause() {
    feedbackActivityResumed = false;
    // Pausing also bumps the generation, so a capture that began before the pause resolves as
    // unavailable.
    feedbackVisibilityGeneration += 1;
    super.onPause();
  }

  /**
   * The flag keeps the interface from being added twice to this activity's WebView.
   */
  private void installPerformanceInterface(WebView webView) {
    if (performanceInterfaceInstalled || webView == null) {
      return;
    }
    webView.addJavascriptInterface(
      new NativePerformanceJavascriptInterface(this),
      PERFORMANCE_INTERFACE_NAME
    );
    performanceInterfaceInstalled = true;
  }

  /**
   * Subclasses Capacitor's BridgeWebViewClient and calls super in each override, so the bridge's
   * own handling still runs.
   */
  private void installRenderProcessGoneRecovery() {
    final WebView webView = bridge.getWebView();
    if (webView == null) {
      return;
    }
    webView.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // The first visible commit stops the cold-start watchdog, even before the page finishes
        // loading.
        finishFirstDocument(MainActivity.this);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        finishFirstDocument(MainActivity.this);
        // firstWebDocumentLoaded is emitted once per activity instance, measured from the content
        // timeline start.
        if (!isFirstWebDocumentReported(MainActivity.this)) {
          markFirstWebDocumentReported(MainActivity.this);
          final double duration = measureElapsedSince(getContentTimelineStartedAtMs(MainActivity.this));
          emitFirstWebDocumentLoaded(duration);
        }
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The activity recreates or finishes itself, so the crash is always handled here.
        dispatchRenderProcessGone(MainActivity.this, view);
        // Returning true tells the WebView the crash was handled, so it does not take the app
        // process down with it.
        return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(
        WebView view,
        WebResourceRequest request
      ) {
        // Serves the bundled offline page with a minimal Capacitor bridge injected.
        if (
          request.isForMainFrame() &&
          "GET".equals(request.getMethod()) &&
          request.getUrl().toString().equals(MainActivity.this.bridge.getErrorUrl())
        ) {
          // Reads the whole asset in 8 KB chunks and decodes it as UTF-8.
          try (InputStream offlinePage = getAssets().open("public/offline.html")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = offlinePage.read(buffer)) != -1) {
              output.write(buffer, 0, read);
            }
            String html = new String(output.toByteArray(), StandardCharsets.UTF_8);
            // Only these plugins are exposed to the offline page.
            List<PluginHandle> plugins = new ArrayList<>();
            // Plugins that are not registered under these names are skipped rather than failing
            // the page.
            for (String name : Arrays.asList(
              "DocumentOfflineStorage",
              "BiometricAuth",
              "SplashScreen"
            )) {
              final PluginHandle plugin = MainActivity.this.bridge.getPlugin(name);
              if (plugin != null) {
                plugins.add(plugin);
              }
            }
            // The global, bridge and plugin scripts are joined and inserted after each literal
            // "<head>" tag; a page without that exact text gets no bridge.
            final String bridgeJs =
              JSExport.getGlobalJS(MainActivity.this, false, false) +
              JSExport.getBridgeJS(MainActivity.this) +
              JSExport.getPluginJS(plugins);
            html = html.replace("<head>", "<head><script>" + bridgeJs + "</script>");
            return new WebResourceResponse(
              "text/html",
              "UTF-8",
              new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))
            );
          } catch (Exception exception) {
            // On any failure the request falls through to the default handling below.
            Log.e("BridaRexBoot", "Offline document bridge unavailable", exception);
          }
        }
        return super.shouldInterceptRequest(view, request);
      }
    });
  }

  /**
   * Static pass-throughs to instance members, used by the nested plugin classes and the anonymous
   * WebView client.
   */
  public static void dispatchPerformancePayload(MainActivity activity, String payload) {
    activity.handlePerformancePayload(payload);
  }

  public static void dispatchRenderProcessGone(MainActivity activity, WebView webView) {
    activity.handleRenderProcessGone(webView);
  }

  public static boolean isFirstWebDocumentReported(MainActivity activity) {
    return activity.firstWebDocumentReported;
  }

  public static void markFirstWebDocumentReported(MainActivity activity) {
    activity.firstWebDocumentReported = true;
  }

  public static void emitFirstWebDocumentLoaded(double durationMs) {
    emitPerformanceMarker("firstWebDocumentLoaded", durationMs, "native");
  }

  public static void finishFirstDocument(MainActivity activity) {
    activity.finishFirstDocument();
  }

  public static long getContentTimelineStartedAtMs(MainActivity activity) {
    return activity.contentTimelineStartedAtMs;
  }

  /**
   * Never negative, because elapsedSince clamps at zero.
   */
  public static double measureElapsedSince(long startedAtMs) {
    return elapsedSince(startedAtMs);
  }

  public static boolean isFeedbackCapturable(MainActivity activity) {
    return activity.canCaptureFeedback();
  }

  public static long getFeedbackVisibilityGeneration(MainActivity activity) {
    return activity.feedbackVisibilityGeneration;
  }

  /**
   * Example: {"name":"tabSwitch","durationMs":42.5} is emitted as 42.5 ms with source "none".
   * {"name":"homeContentVisible","durationMs":5} ignores the 5, is timed natively from the content
   * timeline start, and triggers reportFullyDrawn once.
   */
  private void handlePerformancePayload(String payload) {
    PerformancePayload parsed = PerformancePayload.parse(payload);
    if (parsed == null || !ALLOWED_PERFORMANCE_MARKERS.contains(parsed.name)) {
      return;
    }
    // For lifecycle markers the page's duration is ignored; resumeContentReady before any restart
    // yields null and is dropped.
    Double duration = isNativeLifecycleMarker(parsed.name)
      ? fallbackDuration(parsed.name)
      : validClientDuration(parsed.durationMs) ? parsed.durationMs : null;
    if (duration == null) {
      return;
    }
    // A listed source from the page wins; otherwise resumeContentReady becomes "resume" and every
    // other marker becomes "none".
    final String source = parsed.source != null && ALLOWED_PERFORMANCE_SOURCES.contains(parsed.source)
      ? parsed.source
      : inferredSource(parsed.name);
    emitPerformanceMarker(parsed.name, duration, source);
    if (isContentVisibleMarker(parsed.name)) {
      reportFullyDrawnOnce();
    }
  }

  /**
   * resumeContentReady is timed from the last onRestart; the appShell and content-visible markers
   * are timed from this instance's content timeline start.
   */
  private Double fallbackDuration(String markerName) {
    switch (markerName) {
      case "resumeContentReady":
        final long startedAt = foregroundStartedAtMs;
        return startedAt >= 0L ? elapsedSince(startedAt) : null;
      case "appShellReady":
      case "appShellVisible":
      case "homeContentVisible":
      case "plannerContentVisible":
      case "documentsContentVisible":
      case "recipesContentVisible":
      case "chatContentVisible":
        return elapsedSince(contentTimelineStartedAtMs);
      default:
        return null;
    }
  }

  /**
   * Clamped at zero, so a start time later than now gives 0.0 rather than a negative duration.
   */
  private static double elapsedSince(long startedAtMs) {
    return Math.max(0L, SystemClock.elapsedRealtime() - startedAtMs);
  }

  /**
   * Example: a non-numeric durationMs parses to NaN and fails; 3,600,000 passes, while 3,600,000.5
   * or -1 fails.
   */
  private static boolean validClientDuration(Double durationMs) {
    return durationMs != null &&
      Double.isFinite(durationMs) &&
      durationMs >= 0.0 &&
      durationMs <= MAXIMUM_CLIENT_DURATION_MS;
  }

  /**
   * Only the five screen markers count here; reaching one of them reports the activity as fully
   * drawn.
   */
  private static boolean isContentVisibleMarker(String markerName) {
    switch (markerName) {
      case "homeContentVisible":
      case "plannerContentVisible":
      case "documentsContentVisible":
      case "recipesContentVisible":
      case "chatContentVisible":
        return true;
      default:
        return false;
    }
  }

  /**
   * The five screen markers plus appShellReady, appShellVisible and resumeContentReady, all of
   * which are timed with the native clock.
   */
  private static boolean isNativeLifecycleMarker(String markerName) {
    switch (markerName) {
      case "appShellReady":
      case "appShellVisible":
      case "resumeContentReady":
      case "homeContentVisible":
      case "plannerContentVisible":
      case "documentsContentVisible":
      case "recipesContentVisible":
      case "chatContentVisible":
        return true;
      default:
        return false;
    }
  }

  private static String inferredSource(String markerName) {
    return "resumeContentReady".equals(markerName) ? "resume" : "none";
  }

  /**
   * Example log line: "[BridaRexPerf] marker=tabSwitch durationMs=42.500 source=none"; Locale.ROOT
   * keeps "." as the decimal separator. The empty trace section leaves a named instant in system
   * traces.
   */
  private static void emitPerformanceMarker(String name, double durationMs, String source) {
    Log.i(
      PERFORMANCE_TAG,
      String.format(Locale.ROOT, "[%s] marker=%s durationMs=%.3f source=%s", PERFORMANCE_TAG, name, durationMs, source)
    );
    Trace.beginSection(PERFORMANCE_TAG + ":" + name);
    Trace.endSection();
  }

  public static void applyAppearanceMode(MainActivity activity, String mode) {
    activity.applyNativeAppearance(mode);
  }

  public static void refreshWebViewBackground(MainActivity activity) {
    activity.applyWebViewBackground();
  }

  /**
   * reportFullyDrawn is called at most once per activity instance, on the first content-visible
   * marker.
   */
  private void reportFullyDrawnOnce() {
    if (fullyDrawnReported) {
      return;
    }
    fullyDrawnReported = true;
    reportFullyDrawn();
  }

  public static final class PerformancePayload {
    final String name;
    final Double durationMs;
    final String source;

    public PerformancePayload(String name, Double durationMs, String source) {
      this.name = name;
      this.durationMs = durationMs;
      this.source = source;
    }

    /**
     * Null or longer than 512 characters gives null. Text not starting with "{" is taken as a bare
     * marker name with no duration or source. In JSON, a missing name becomes "" and fails the
     * allow-list, and a durationMs that is present but not a number becomes NaN. Malformed JSON
     * gives null.
     */
    public static PerformancePayload parse(String payload) {
      if (payload == null || payload.length() > 512) {
        return null;
      }
      if (!payload.startsWith("{")) {
        return new PerformancePayload(payload, null, null);
      }
      try {
        final JSONObject object = new JSONObject(payload);
        final String name = object.optString("name", "");
        final Double duration = object.has("durationMs")
          ? object.optDouble("durationMs", Double.NaN)
          : null;
        final String source = object.has("source")
          ? object.optString("source", null)
          : null;
        return new PerformancePayload(name, duration, source);
      } catch (JSONException ignored) {
        return null;
      }
    }
  }

  /**
   * Its load hook installs the performance interface on the bridge WebView, and only when the host
   * is a MainActivity.
   */
  @CapacitorPlugin(name = "BridaRexPerformanceInstaller")
  public static class NativePerformanceInstallerPlugin extends Plugin {

    @Override
    public void load() {
      super.load();
      if (getActivity() instanceof MainActivity && getBridge() != null) {
        installPerformanceInterfaceFor(
          (MainActivity) getActivity(),
          getBridge().getWebView()
        );
      }
    }
  }

  public static void installPerformanceInterfaceFor(
    MainActivity activity,
    WebView webView
  ) {
    activity.installPerformanceInterface(webView);
  }

  @CapacitorPlugin(name = "BridaRexAppearance")
  public static class BridaRexAppearancePlugin extends Plugin {

    @PluginMethod
    public void setMode(final PluginCall call) {
      // Anything other than system, light or dark, including a missing value, is rejected before
      // any state changes.
      final String mode = call.getString("mode");
      if (
        !"system".equals(mode) &&
          !"light".equals(mode) &&
          !"dark".equals(mode)
      ) {
        call.reject("Unsupported appearance mode");
        return;
      }
      if (!(getActivity() instanceof MainActivity)) {
        call.reject("Native appearance host unavailable");
        return;
      }
      final MainActivity activity = (MainActivity) getActivity();
      // Applied on the UI thread, because it changes night mode and a view's background.
      activity.runOnUiThread(
        () -> applyMode(activity, mode, call)
      );
    }

    private static void applyMode(
      MainActivity activity,
      String mode,
      PluginCall call
    ) {
      // apply() writes asynchronously; the stored value is what the next onCreate reads.
      activity
        .getSharedPreferences(APPEARANCE_PREFERENCES, MODE_PRIVATE)
        .edit()
        .putString(APPEARANCE_MODE_KEY, mode)
        .apply();
      MainActivity.applyAppearanceMode(activity, mode);
      MainActivity.refreshWebViewBackground(activity);
      call.resolve();
    }
  }

  @CapacitorPlugin(name = "FeedbackScreenshot")
  public static class FeedbackScreenshotPlugin extends Plugin {

    /**
     * Cap on the encoded JPEG: 3 MiB, 3,145,728 bytes.
     */
    private static final int MAX_RESULT_BYTES = 3 * 1024 * 1024;

    @PluginMethod
    public void capture(final PluginCall call) {
      // Clamped to 640–2048 px and quality to 40–90; for example, 5000 becomes 2048, 100 becomes
      // 640, and quality 95 becomes 90. The defaults are 1600 and 72.
      final int maxDimension = Math.min(
        Math.max(call.getInt("maxDimension", 1600), 640),
        2048
      );
      final int quality = Math.min(
        Math.max(call.getInt("quality", 72), 40),
        90
      );
      final MainActivity activity = getActivity() instanceof MainActivity
        ? (MainActivity) getActivity()
        : null;
      // Failures resolve with {unavailable:true} instead of rejecting, so the page handles them as
      // a normal result.
      if (activity == null || getBridge() == null || getBridge().getWebView() == null) {
        resolveUnavailable(call);
        return;
      }

      activity.runOnUiThread(() -> {
        if (!MainActivity.isFeedbackCapturable(activity)) {
          resolveUnavailable(call);
          return;
        }
        // Captured before any asynchronous step; a later mismatch means the activity paused, lost
        // focus or was destroyed meanwhile.
        final long visibilityGeneration = MainActivity.getFeedbackVisibilityGeneration(activity);
        final WebView webView = getBridge().getWebView();
        final int sourceWidth = webView.getWidth();
        final int sourceHeight = webView.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) {
          resolveUnavailable(call);
          return;
        }

        // Example: a 1080×2400 WebView with a maximum of 1600 gives scale 0.667 and a 720×1600
        // bitmap. Views smaller than the maximum keep scale 1, so they are never enlarged.
        final float scale = Math.min(1f, (float) maxDimension / Math.max(sourceWidth, sourceHeight));
        final int bitmapWidth = Math.max(1, Math.round(sourceWidth * scale));
        final int bitmapHeight = Math.max(1, Math.round(sourceHeight * scale));
        final Bitmap bitmap;
        try {
          // A bitmap that cannot be allocated, including on out-of-memory, resolves as
          // unavailable.
          bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        } catch (RuntimeException | OutOfMemoryError error) {
          resolveUnavailable(call);
          return;
        }
        final boolean flagSecure =
          (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;

        // Secure windows cannot be read with PixelCopy; draw the WebView directly instead.
        if (flagSecure) {
          drawWebViewAndResolve(call, webView, bitmap, quality, visibilityGeneration);
          return;
        }
        // PixelCopy from a window needs Android 8.0 (API 26), so older versions draw the view
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          drawWebViewAndResolve(call, webView, bitmap, quality, visibilityGeneration);
          return;
        }

        // Source rectangle in window coordinates covering the WebView; PixelCopy scales it into
        // the smaller bitmap.
        final int[] windowPosition = new int[2];
        webView.getLocationInWindow(windowPosition);
        final Rect source = new Rect(
          windowPosition[0],
          windowPosition[1],
          windowPosition[0] + sourceWidth,
          windowPosition[1] + sourceHeight
        );
        try {
          PixelCopy.request(
            activity.getWindow(),
            source,
            bitmap,
            new ScreenshotPixelCopyListener(this, visibilityGeneration, bitmap, call, quality, webView),
            new Handler(Looper.getMainLooper())
          );
        } catch (RuntimeException error) {
          // If the copy request throws, the capture falls back to drawing the view.
          drawWebViewAndResolve(call, webView, bitmap, quality, visibilityGeneration);
        }
      });
    }

    /**
     * Checks visibility again and recycles the bitmap on every failure path; on success the bitmap
     * passes to encodeAndResolve. The white fill keeps transparent areas from encoding as black.
     * The canvas scale maps view pixels to bitmap pixels, for example 720/1080.
     */
    private void drawWebViewAndResolve(
      final PluginCall call,
      WebView webView,
      Bitmap bitmap,
      int quality,
      long visibilityGeneration
    ) {
      if (!captureStillAllowed(visibilityGeneration)) {
        bitmap.recycle();
        resolveUnavailable(call);
        return;
      }
      try {
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.scale((float) bitmap.getWidth() / webView.getWidth(),
          (float) bitmap.getHeight() / webView.getHeight());
        webView.draw(canvas);
        encodeAndResolve(call, bitmap, quality, visibilityGeneration);
      } catch (RuntimeException | OutOfMemoryError error) {
        bitmap.recycle();
        resolveUnavailable(call);
      }
    }

    /**
     * Tries the requested quality, then retries once at 55 if the result exceeds the cap. An empty
     * or still-oversized result resolves as unavailable. The finally block recycles the bitmap on
     * every path; the result already holds the Base64 text.
     */
    private void encodeAndResolve(
      final PluginCall call,
      final Bitmap bitmap,
      final int quality,
      final long visibilityGeneration
    ) {
      // JPEG encoding runs on a worker thread; the result is delivered on the UI thread.
      new Thread(
        () -> {
          byte[] raw;
          try {
            raw = compressJpeg(bitmap, quality);
            if (raw.length > MAX_RESULT_BYTES) {
              raw = compressJpeg(bitmap, 55);
            }
            if (raw.length == 0 || raw.length > MAX_RESULT_BYTES) {
              resolveUnavailable(call);
              return;
            }
            final JSObject result = new JSObject();
            result.put("base64", Base64.encodeToString(raw, Base64.NO_WRAP));
            result.put("mimeType", "image/jpeg");
            result.put("width", bitmap.getWidth());
            result.put("height", bitmap.getHeight());

            // Visibility is checked again on the UI thread, just before the image is delivered.
            getActivity().runOnUiThread(() -> {
              if (captureStillAllowed(visibilityGeneration)) {
                call.resolve(result);
              } else {
                resolveUnavailable(call);
              }
            });
          } catch (RuntimeException | OutOfMemoryError error) {
            resolveUnavailable(call);
          } finally {
            if (!bitmap.isRecycled()) {
              bitmap.recycle();
            }
          }
        },
        "BridaRexFeedbackScreenshot"
      ).start();
    }

    /**
     * An empty array means compress failed; the caller treats it as unavailable.
     */
    private static byte[] compressJpeg(Bitmap bitmap, int quality) {
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
        return new byte[0];
      }
      return output.toByteArray();
    }

    private static void resolveUnavailable(PluginCall call) {
      JSObject result = new JSObject();
      result.put("unavailable", true);
      call.resolve(result);
    }

    /**
     * True only while the host activity is still capturable and its generation equals the one
     * captured when the capture started.
     */
    private boolean captureStillAllowed(long visibilityGeneration) {
      final MainActivity activity = getActivity() instanceof MainActivity
        ? (MainActivity) getActivity()
        : null;
      return activity != null &&
        MainActivity.isFeedbackCapturable(activity) &&
        MainActivity.getFeedbackVisibilityGeneration(activity) == visibilityGeneration;
    }

    /**
     * Carries the capture state across the asynchronous PixelCopy callback, which runs on the
     * main-looper handler passed to the request.
     */
    static final class ScreenshotPixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {

      private final FeedbackScreenshotPlugin plugin;
      private final long visibilityGeneration;
      private final Bitmap bitmap;
      private final PluginCall call;
      private final int quality;
      private final WebView webView;

      ScreenshotPixelCopyListener(
        FeedbackScreenshotPlugin plugin,
        long visibilityGeneration,
        Bitmap bitmap,
        PluginCall call,
        int quality,
        WebView webView
      ) {
        this.plugin = plugin;
        this.visibilityGeneration = visibilityGeneration;
        this.bitmap = bitmap;
        this.call = call;
        this.quality = quality;
        this.webView = webView;
      }

      @Override
      public void onPixelCopyFinished(int copyResult) {
        // Visibility is checked before the copy result; a failed copy falls back to drawing the
        // view rather than giving up.
        if (!plugin.captureStillAllowed(visibilityGeneration)) {
          bitmap.recycle();
          FeedbackScreenshotPlugin.resolveUnavailable(call);
        } else if (copyResult == PixelCopy.SUCCESS) {
          plugin.encodeAndResolve(call, bitmap, quality, visibilityGeneration);
        } else {
          plugin.drawWebViewAndResolve(call, webView, bitmap, quality, visibilityGeneration);
        }
      }
    }
  }

  /**
   * Listens to the accelerometer only while the page has enabled it, the activity is resumed and a
   * sensor exists, and sends a "shake" event when the detector fires.
   */
  @CapacitorPlugin(name = "FeedbackShake")
  public static class FeedbackShakePlugin extends Plugin implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private final FeedbackShakeDetector detector = new FeedbackShakeDetector();
    private boolean requestedEnabled;
    private boolean listening;
    private boolean resumed;

    @Override
    public void load() {
      // Without a sensor service or accelerometer, isSupported reports false and refresh never
      // registers a listener.
      sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      }
    }

    @Override
    public void handleOnResume() {
      resumed = true;
      refresh();
    }

    @Override
    public void handleOnPause() {
      resumed = false;
      stopListening();
    }

    @Override
    public void handleOnDestroy() {
      // Destroy also clears the page's request, so a later resume does not start listening again.
      requestedEnabled = false;
      resumed = false;
      stopListening();
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
      JSObject result = new JSObject();
      result.put("supported", accelerometer != null);
      call.resolve(result);
    }

    @PluginMethod
    public void setEnabled(final PluginCall call) {
      // A missing "enabled" value counts as false, which stops listening.
      final boolean enabled = call.getBoolean("enabled", false);
      // Applied on the UI thread, where the lifecycle handlers also run, so the flags are changed
      // from one thread.
      getActivity().runOnUiThread(() -> applyEnabled(this, enabled, call));
    }

    private static void applyEnabled(
      FeedbackShakePlugin plugin,
      boolean enabled,
      PluginCall call
    ) {
      plugin.requestedEnabled = enabled;
      plugin.refresh();
      call.resolve();
    }

    private void refresh() {
      // Every precondition is rechecked here, so lifecycle changes and page requests can call it
      // in any order.
      if (!requestedEnabled || !resumed || accelerometer == null) {
        stopListening();
        return;
      }
      // Already listening means nothing to do; resetting would restart the settling delay.
      if (listening) {
        return;
      }
      // The reset opens a one-second settling window in which readings are ignored.
      detector.reset(SystemClock.elapsedRealtime());
      // Sampling period in microseconds.
      listening = sensorManager.registerListener(
        this,
        accelerometer,
        40000
      );
    }

    private void stopListening() {
      if (sensorManager != null) {
        sensorManager.unregisterListener(this);
      }
      listening = false;
      // Resetting on stop clears partial peak sequences, so a shake never spans a pause.
      detector.reset(SystemClock.elapsedRealtime());
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      final MainActivity activity = getActivity() instanceof MainActivity
        ? (MainActivity) getActivity()
        : null;
      final long timestamp = SystemClock.elapsedRealtime();
      if (
        !requestedEnabled ||
        !resumed ||
        activity == null ||
        !MainActivity.isFeedbackCapturable(activity)
      ) {
        detector.reset(timestamp);
        return;
      }
      // Magnitude in g across all axes. Example: (0, 0, 9.81) gives about 1.0 g, and (25, 0, 9.81)
      // gives about 2.74 g, which is above the 2.5 g peak threshold.
      final double accelerationG = Math.sqrt(
        Math.pow(event.values[0] / SensorManager.STANDARD_GRAVITY, 2) +
          Math.pow(event.values[1] / SensorManager.STANDARD_GRAVITY, 2) +
          Math.pow(event.values[2] / SensorManager.STANDARD_GRAVITY, 2)
      );
      // The event timestamp is converted from nanoseconds to milliseconds before it reaches the
      // detector.
      if (detector.record(accelerationG, event.timestamp / 1_000_000L)) {
        notifyListeners("shake", new JSObject(), false);
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  }

  /**
   * Counts peaks above 2.5 g and re-arms only after the reading drops below 1.5 g. Peaks must be
   * at least 120 ms apart, and three must fall within one second. A detection starts a five-second
   * cooldown. Until the first reset the settling time is Long.MAX_VALUE, so nothing counts.
   */
  public static final class FeedbackShakeDetector {

    private static final double GRAVITY_G = 1.0;
    private static final double LOW_BAND_G = 0.5;
    private static final double HIGH_BAND_G = 1.5;
    private static final int REQUIRED_PEAKS = 3;
    private static final long SETTLING_MS = 1_000L;
    private static final long MIN_PEAK_INTERVAL_MS = 120L;
    private static final long MAX_SEQUENCE_MS = 1_000L;
    private static final long COOLDOWN_MS = 5_000L;

    private final List<Long> peakTimesMs = new ArrayList<>();
    private long settlingUntilMs = Long.MAX_VALUE;
    private long cooldownUntilMs = Long.MIN_VALUE;
    private boolean armed = true;

    /**
     * Cooldown is not cleared, so pausing and resuming cannot shorten it.
     */
    public void reset(long nowMs) {
      settlingUntilMs = nowMs + SETTLING_MS;
      peakTimesMs.clear();
      armed = true;
    }

    /**
     * Example after settling: 2.8 g at 1000 ms, 1.2 g at 1100, 2.9 g at 1200, 1.0 g at 1300 and
     * 3.0 g at 1450 give peaks at 1000, 1200 and 1450. They span 450 ms, so the call returns true
     * with a cooldown until 6450.
     */
    public boolean record(double accelerationG, long timestampMs) {
      if (
        !Double.isFinite(accelerationG) ||
        timestampMs < settlingUntilMs ||
        timestampMs < cooldownUntilMs
      ) {
        return false;
      }
      if (accelerationG < GRAVITY_G + LOW_BAND_G) {
        armed = true;
        return false;
      }
      // Readings between 1.5 and 2.5 g neither arm nor count. This gap keeps one long swing from
      // producing several peaks.
      if (accelerationG <= GRAVITY_G + HIGH_BAND_G || !armed) {
        return false;
      }

      // Disarmed even when the interval check below rejects the peak, so the reading must drop
      // again first.
      armed = false;
      if (
        !peakTimesMs.isEmpty() &&
        timestampMs - peakTimesMs.get(peakTimesMs.size() - 1) < MIN_PEAK_INTERVAL_MS
      ) {
        return false;
      }
      // Drops peaks more than one second older than the current one, so only a recent burst can
      // reach three.
      while (
        !peakTimesMs.isEmpty() &&
        timestampMs - peakTimesMs.get(0) > MAX_SEQUENCE_MS
      ) {
        peakTimesMs.remove(0);
      }
      peakTimesMs.add(timestampMs);
      if (peakTimesMs.size() < REQUIRED_PEAKS) {
        return false;
      }

      peakTimesMs.clear();
      cooldownUntilMs = timestampMs + COOLDOWN_MS;
      return true;
    }
  }

  /**
   * Forwards the keyboard (IME) inset height, in CSS pixels, to the web layer
   * as a `nativekeyboard` event whenever it changes.
   */
  public static class ImeDispatcher {
    private final WebView webView;
    private final float density;
    /**
     * Starts at -1 so the first dispatch always fires, even for a height of 0.
     */
    private int lastCssHeight = -1;

    public ImeDispatcher(WebView webView, float density) {
      this.webView = webView;
      this.density = density;
    }

    public void dispatch(WindowInsetsCompat insets) {
      final Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
      // Converts physical pixels to CSS pixels; for example, an 840 px inset at density 2.625
      // becomes 320.
      final int cssHeight = Math.round(keyboard.bottom / density);
      // Skips repeats, so animation frames with the same rounded height do not evaluate script
      // again.
      if (cssHeight == lastCssHeight) {
        return;
      }
      lastCssHeight = cssHeight;
      webView.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('nativekeyboard',{detail:{height:" +
          cssHeight +
          "}}))",
        null
      );
    }
  }

  private void setupKeyboardInjection() {
    final WebView bridgeWebView = bridge.getWebView();
    // Both listeners share this dispatcher, so its duplicate check covers settled and animated
    // updates together.
    final ImeDispatcher dispatcher = new ImeDispatcher(
      bridgeWebView,
      getResources().getDisplayMetrics().density
    );
    // Applied insets on the decor view report the settled keyboard height.
    ViewCompat.setOnApplyWindowInsetsListener(
      getWindow().getDecorView(),
      (view, insets) -> {
        dispatcher.dispatch(insets);
        // Passes the insets on to default handling, so the decor view still lays out as usual.
        return ViewCompat.onApplyWindowInsets(view, insets);
      }
    );
    // Animation progress reports the height while the keyboard moves.
    ViewCompat.setWindowInsetsAnimationCallback(
      getWindow().getDecorView(),
      new WindowInsetsAnimationCompat.Callback(
        WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
      ) {
        @Override
        public WindowInsetsCompat onProgress(
          WindowInsetsCompat insets,
          List<WindowInsetsAnimationCompat> runningAnimations
        ) {
          dispatcher.dispatch(insets);
          return insets;
        }
      }
    );
  }

}
