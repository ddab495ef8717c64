package com.bridarex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * The user at the document scanner's camera UI, and the camera itself: page photos of printed text
 * drawn here (Canvas, native graphics mode), the scanner's answer to the app's launch, a cancel, a
 * device without the scanner module. Also a photo of printed text that the page hands to a plugin.
 */
public final class ScannerHost {
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";
    private static ShadowActivity.IntentSenderRequest answered;

    private ScannerHost() {}

    /** The host events of the scanner UI and the camera (see HostEvents and the README). */
    static void run(Host host, JSONObject step) throws Exception {
        switch (step.getString("host")) {
            case "scanPages": // {"host":"scanPages","pages":[{"lines":[..],"tilt":1.2,"shift":14}],"waitMs":120000}
                scanPages(host, step.getJSONArray("pages"), step.optLong("waitMs", 120_000));
                break;
            case "scanCancel": // {"host":"scanCancel"}
                cancelScan(host);
                break;
            case "scannerModule": // {"host":"scannerModule","installed":false}
                scannerModule(host, step.getBoolean("installed"));
                break;
            default: // {"host":"textPhoto","lines":[..],"call":{pluginId,methodName,options},"field":"imageData","dataUrl":true}
                callWithTextPhoto(host, step.getJSONObject("call"), step.getJSONArray("lines"), step.getString("field"),
                    step.optBoolean("dataUrl"), step.optLong("waitMs", 20_000));
        }
    }

    /** The user scans these pages ({lines, tilt?, shift?} each); the scanner answers the launch. */
    public static void scanPages(Host host, JSONArray pages, long waitMs) throws Exception {
        Intent launch = launchIntent(host);
        // The scanner UI takes no more pages than the app's limit.
        int limit = launch.getIntExtra(GmsDocumentScanner.EXTRA_PAGE_LIMIT, Integer.MAX_VALUE);
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, pages.length()); i++) {
            JSONObject page = pages.getJSONObject(i);
            Bitmap photo = pagePhoto(page.getJSONArray("lines"), (float) page.optDouble("tilt", 0), page.optInt("shift", 0));
            File file = new File(host.activity.getCacheDir(), "scanner-page-" + (i + 1) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 92, out);
            }
            uris.add(Uri.fromFile(file));
        }
        answer(host, Activity.RESULT_OK, new GmsDocumentScanningResult(uris, null, 0).toActivityResultIntent(), waitMs);
    }

    /** The user backs out of the scanner UI. */
    public static void cancelScan(Host host) throws Exception {
        launchIntent(host);
        answer(host, Activity.RESULT_CANCELED, null, 0);
    }

    /** The device has (or lacks) the scanner module: its activity is enabled or disabled. */
    public static void scannerModule(Host host, boolean installed) {
        host.activity.getPackageManager().setComponentEnabledSetting(
            new ComponentName(host.activity, GmsDocumentScanningDelegateActivity.class),
            installed ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
    }

    /** The page passes a photo of these printed lines (PNG base64, or a data URL) as options[field]. */
    public static JSONObject callWithTextPhoto(Host host, JSONObject call, JSONArray lines, String field, boolean dataUrl,
                                               long waitMs) throws Exception {
        Bitmap photo = Bitmap.createBitmap(900, 60 + 56 * lines.length(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        drawLines(canvas, lines, 30, 60, 34f);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        JSONObject options = new JSONObject(call.optJSONObject("options") == null ? "{}" : call.getJSONObject("options").toString())
            .put(field, dataUrl ? "data:image/png;base64," + base64 : base64);
        return host.call(call.getString("pluginId"), call.getString("methodName"), options, waitMs);
    }

    /**
     * A camera shot of a page as the scanner crops it: warm white paper with a strip of the desk left
     * along two edges, and the lines printed on it, turned by tilt degrees and moved by shift pixels.
     */
    static Bitmap pagePhoto(JSONArray lines, float tilt, int shift) throws Exception {
        Bitmap photo = Bitmap.createBitmap(1240, 1790, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(0xFF3A3A3A);
        Paint paper = new Paint();
        paper.setColor(0xFFF4F1EA);
        canvas.drawRect(6, 6, 1240, 1790, paper);
        canvas.rotate(tilt, 620, 895);
        drawLines(canvas, lines, 110 + shift, 170 + shift, 38f);
        return photo;
    }

    /** Black lines of text; a first line in capitals is printed as a dark red heading. */
    private static void drawLines(Canvas canvas, JSONArray lines, float x, float y, float size) throws Exception {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        for (int i = 0; i < lines.length(); i++) {
            String line = lines.getString(i);
            boolean heading = i == 0 && line.equals(line.toUpperCase());
            paint.setColor(heading ? 0xFFA01818 : 0xFF202020);
            paint.setFakeBoldText(heading);
            canvas.drawText(line, x, y + i * size * 1.6f, paint);
        }
    }

    /** The intent of the app's next launch through an IntentSender (the scanner UI's), waited for. */
    private static Intent launchIntent(Host host) throws Exception {
        // Plugin methods run on Capacitor's own thread: the launch may still be on its way.
        long deadline = System.currentTimeMillis() + 10_000;
        ShadowActivity.IntentSenderRequest launch = shadowOf(host.activity).getLastIntentSenderRequest();
        while ((launch == null || launch == answered) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            host.drain();
            launch = shadowOf(host.activity).getLastIntentSenderRequest();
        }
        Intent intent = launch == null || launch == answered ? null : shadowOf(((RoboIntentSender) launch.intentSender).getPendingIntent()).getSavedIntent();
        if (intent == null || !GmsDocumentScanningDelegateActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("the scanner UI was not started (" + intent + ")");
        }
        return intent;
    }

    /** Answers the app's scanner launch with the result, then waits for the next reply to the page. */
    private static void answer(Host host, int resultCode, Intent data, long waitMs) throws Exception {
        ShadowActivity.IntentSenderRequest launch = shadowOf(host.activity).getLastIntentSenderRequest();
        answered = launch;
        int seen;
        synchronized (RecordingWebView.SCRIPTS) {
            seen = RecordingWebView.SCRIPTS.size();
        }
        shadowOf(host.activity).callOnActivityResult(launch.requestCode, resultCode, data);
        long deadline = System.currentTimeMillis() + waitMs;
        while (true) {
            host.drain();
            synchronized (RecordingWebView.SCRIPTS) {
                for (String script : RecordingWebView.SCRIPTS.subList(seen, RecordingWebView.SCRIPTS.size())) {
                    if (script.startsWith(REPLY_PREFIX)) {
                        return;
                    }
                }
            }
            if (System.currentTimeMillis() > deadline) {
                return;
            }
            Thread.sleep(20);
        }
    }
}
