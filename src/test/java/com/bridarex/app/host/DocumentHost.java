/*
 * Host-step helpers for the document plugin scripts. makeFile builds test files and publishes
 * their chunks into host.values and the static FILES map; sameBytes and standInObject later
 * compare what the app read back or stored against those bytes. statusBar turns Robolectric's
 * recorded service starts and stops into real lifecycles, kept in the static SERVICES map, and
 * then prints the running services and active notifications. FILES, SERVICES and startId are
 * static, so every Host shares them and Host.start does not reset them.
 */
package com.bridarex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part for the document plugins: the files the user picks (an image and a PDF made here),
 * the WebView falling back to the bridge's error (offline) page, the system running the services
 * the app starts and showing their notifications, and looks at the stand-in server and app files.
 */
public final class DocumentHost {
    private DocumentHost() {}

    /** Files made by makeFile, by name. */
    static final Map<String, byte[]> FILES = new HashMap<>();
    /**
     * Service controllers by class name, so each service class has at most one created instance
     * here; an entry leaves when its service is stopped.
     */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * Goes up by one for each startCommand delivered, across all services.
     */
    private static int startId = 1;

    /** {"host":"wait","ms":500}: real time passes, the main looper keeps running. */
    static void waitFor(Host host, long ms) throws InterruptedException {
        // Waits in real time, sleeping 10 ms between drains; the final drain runs anything posted
        // during the last sleep, and is the only drain when ms is zero or negative.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.drain();
        }
        host.drain();
    }

    /** {"host":"appSwitch"}: the user leaves the app and comes back (pause, resume). */
    static void appSwitch(Host host) {
        // Each lifecycle step is followed by a drain, so the app's work for pause runs before
        // resume.
        host.controller.pause();
        host.drain();
        host.controller.resume();
        host.drain();
    }

    /**
     * {"host":"makeFile","name":"photo","kind":"image"|"pdf","chunks":2}: a file the user picks,
     * split into chunks; sets $NAME.size, $NAME.chunk.I (base64) and $NAME.offset.I.
     */
    static void makeFile(Host host, JSONObject step) throws Exception {
        String name = step.getString("name");
        // Any kind other than "pdf" gives the JPEG.
        byte[] bytes = step.getString("kind").equals("pdf") ? twoPagePdf() : jpeg();
        FILES.put(name, bytes);
        int chunks = step.optInt("chunks", 1);
        // Ceiling division. For example, 1000 bytes in 3 chunks gives size 334, with chunks at
        // offsets 0, 334 and 668 and lengths 334, 334 and 332.
        int size = (bytes.length + chunks - 1) / chunks;
        host.values.put(name + ".size", bytes.length);
        for (int i = 0; i < chunks; i++) {
            int from = i * size;
            // Math.min clips the last chunk to the end of the file.
            byte[] chunk = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + size));
            host.values.put(name + ".offset." + i, from);
            host.values.put(name + ".chunk." + i, Base64.encodeToString(chunk, Base64.NO_WRAP));
        }
        host.out.println("host made " + name + " (" + step.getString("kind") + ", " + bytes.length + " bytes, " + chunks + " chunks)");
    }

    /** A 320x240 photo-like JPEG: a sky over a field, with a sun (pixels set one by one). */
    public static byte[] jpeg() {
        int[] pixels = new int[320 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // The sun is a disc of radius 30 (30 squared is 900) centred at (240, 60).
                boolean sun = (x - 240) * (x - 240) + (y - 60) * (y - 60) < 900;
                // Row 150 splits sky above from field below; sun pixels take priority over both.
                pixels[y * 320 + x] = sun ? Color.rgb(250, 210, 40) : y < 150 ? Color.rgb(90, 160, 230) : Color.rgb(60, 150, 60);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    /** A PDF of two pages: a portrait letter page with a blue band, a landscape one with a red band. */
    public static byte[] twoPagePdf() {
        String page1 = "0.1 0.3 0.8 rg 72 600 468 120 re f BT /F1 36 Tf 0 0 0 rg 72 500 Td (Page one) Tj ET";
        String page2 = "0.8 0.1 0.1 rg 72 400 648 120 re f BT /F1 36 Tf 0 0 0 rg 72 300 Td (Page two) Tj ET";
        // Array entry i is written as object i + 1, so references such as "2 0 R" point at entry
        // 1. The second page swaps the MediaBox width and height to lie landscape.
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 7 0 R >> >> >>",
            "<< /Length " + page1.length() + " >>\nstream\n" + page1 + "\nendstream",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 792 612] /Contents 6 0 R /Resources << /Font << /F1 7 0 R >> >> >>",
            "<< /Length " + page2.length() + " >>\nstream\n" + page2 + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            // Each object's offset is recorded before it is written, for the cross-reference
            // table; the text is ASCII, so character counts equal byte offsets.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        // Entry 0 is the head of the free list, so the table and /Size count 8 entries for 7
        // objects.
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
            // space, "n", a space and a newline.
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        // startxref gives the byte offset of the "xref" keyword, which was recorded before the
        // table was written.
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** {"host":"sameBytes","file":"photo","data":"$data"}: compares what the page read back with the file. */
    static void sameBytes(Host host, JSONObject step) throws Exception {
        byte[] file = FILES.get(step.getString("file"));
        byte[] read = Base64.decode(step.getString("data"), Base64.DEFAULT);
        // Compares the whole arrays, so a length difference alone prints "are NOT".
        host.out.println("host " + read.length + " bytes read back " + (Arrays.equals(file, read) ? "are" : "are NOT")
            + " the bytes of " + step.getString("file") + " (" + file.length + " bytes)");
    }

    /** {"host":"jpeg","data":"$data"}: the page shows a rendered JPEG; prints its size and a few pixels. */
    static void jpeg(Host host, JSONObject step) throws Exception {
        byte[] bytes = Base64.decode(step.getString("data"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Requires both the JPEG start-of-image marker bytes 0xFF 0xD8 and a successful
        // BitmapFactory decode; failing either prints "not a JPEG" and returns.
        if (bytes.length < 3 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8 || bitmap == null) {
            host.out.println("host not a JPEG (" + bytes.length + " bytes)");
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Samples at x = w/3, with the alpha byte masked off. For a decoded jpeg() image these
        // rows (40, 120 and 180 of 240) fall in the sky, the sky and the field.
        host.out.println(String.format("host JPEG %dx%d, %d bytes; pixels at 1/6, 1/2, 3/4 of the height (x=w/3): #%06x #%06x #%06x",
            w, h, bytes.length, bitmap.getPixel(w / 3, h / 6) & 0xffffff, bitmap.getPixel(w / 3, h / 2) & 0xffffff,
            bitmap.getPixel(w / 3, 3 * h / 4) & 0xffffff));
    }

    /** {"host":"standInObject","key":"bucket/path","file":"photo"}: what the stand-in storage holds. */
    static void standInObject(Host host, JSONObject step) throws Exception {
        byte[] held = host.standIn.objects.get(step.getString("key"));
        // optString gives "" when the step names no file; that finds a FILES entry only if
        // makeFile used an empty name, and with no entry the byte comparison is left out.
        byte[] file = FILES.get(step.optString("file"));
        host.out.println("host stand-in storage " + (held == null ? "holds no " + step.getString("key")
            : "holds " + step.getString("key") + ": " + held.length + " bytes"
                + (file == null ? "" : Arrays.equals(held, file) ? ", the bytes of " + step.getString("file") : ", NOT the bytes of " + step.getString("file"))));
    }

    /** {"host":"standInHold","hold":true}: the storage server stalls its answers until released. */
    static void standInHold(Host host, JSONObject step) throws Exception {
        host.standIn.holdUploads(step.getBoolean("hold"));
    }

    /**
     * {"host":"statusBar"}: the system runs the app's service starts and stops (Robolectric only
     * records them), then the host prints the notifications shown.
     */
    @SuppressWarnings("unchecked")
    static void statusBar(Host host) throws Exception {
        host.drain();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each recorded start is consumed once. A service class not yet held is built and created
        // with that intent, and every start, the first included, gets onStartCommand with a new
        // startId.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = SERVICES.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                SERVICES.put(name, service);
            }
            service.withIntent(intent).startCommand(0, startId++);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            // A recorded stop destroys and forgets the held controller; stops for services not
            // held here are skipped.
            ServiceController<? extends Service> service = SERVICES.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        // Iterates over a copy of the keys because entries are removed inside the loop; services
        // that stopped themselves are destroyed as well.
        for (String name : new ArrayList<>(SERVICES.keySet())) {
            if (shadowOf(SERVICES.get(name).get()).isStoppedBySelf()) {
                SERVICES.remove(name).destroy();
            }
        }
        // Runs work posted by the lifecycle callbacks before the services and notifications are
        // printed.
        host.drain();
        // TreeSet sorts the names so the printed order does not depend on the HashMap.
        host.out.println("host services running: " + new TreeSet<>(SERVICES.keySet()));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        StatusBarNotification[] shown = manager.getActiveNotifications();
        if (shown.length == 0) {
            host.out.println("host status bar: no notifications");
        }
        for (StatusBarNotification item : shown) {
            Notification n = item.getNotification();
            host.out.println("host notification " + item.getId() + " on " + n.getChannelId() + ": \""
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\""
                + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
        }
    }

    /** {"host":"appFiles","dir":"cache/document-upload-staging"}: the files under an app directory. */
    static void appFiles(Host host, JSONObject step) throws Exception {
        String dir = step.getString("dir");
        // The first path segment picks the base: "noBackup" means getNoBackupFilesDir and anything
        // else the cache dir. For example, "cache/document-upload-staging" has root "cache" and
        // looks under getCacheDir() at "/document-upload-staging".
        String root = dir.contains("/") ? dir.substring(0, dir.indexOf('/')) : dir;
        File base = root.equals("noBackup") ? host.activity.getNoBackupFilesDir() : host.activity.getCacheDir();
        File start = new File(base, dir.substring(root.length()));
        List<File> files = new ArrayList<>();
        collect(start, files);
        long bytes = 0;
        // The names are bare file names, so equal names in different subdirectories appear once in
        // the printed set, while the count and byte total include each file.
        TreeSet<String> names = new TreeSet<>();
        for (File file : files) {
            bytes += file.length();
            names.add(file.getName());
        }
        host.out.println("host " + dir + ": " + files.size() + " files, " + bytes + " bytes" + (names.isEmpty() ? "" : " " + names));
    }

    /**
     * Walks depth first. listFiles returns null for a plain file or a missing path, and only
     * existing files are added, so a missing directory reports 0 files.
     */
    private static void collect(File file, List<File> into) {
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile()) {
                into.add(file);
            }
            return;
        }
        for (File child : children) {
            collect(child, into);
        }
    }
}
