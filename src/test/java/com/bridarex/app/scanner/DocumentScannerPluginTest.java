/*
 * Drives the DocumentScanner plugin with pages that ScannerHost renders from lines of text, each
 * drawn with a tilt and a shift, and checks the returned pages, recognised text and PDF. scan
 * posts the call, feeds the pages with up to 120 seconds for processing, then expects the reply
 * within a second. Native graphics mode gives real bitmaps for drawing and for measuring colour.
 * HostPdfDocument shadows the platform PDF class so the bytes can be read back, and the deskew
 * angle comes from the log under the BridaRexDocumentScanner tag.
 */
package com.bridarex.app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import com.bridarex.app.host.Host;
import com.bridarex.app.host.HostPdfDocument;
import com.bridarex.app.host.ScannerHost;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostPdfDocument.class)
public class DocumentScannerPluginTest {
    /**
     * CAKE and SOUP are full pages of distinct text; NOTE is two short lines, used to show short
     * pages are not treated as duplicates.
     */
    private static final String[] CAKE = {"APPLE CAKE", "Preheat the oven to 180 degrees and butter a round tin.",
        "Whisk four eggs with the sugar until pale and thick.", "Fold in the flour, baking powder and a pinch of salt.",
        "Peel three apples, slice them thinly and lay them on top.", "Bake for forty minutes until golden, then cool on a rack."};
    private static final String[] SOUP = {"TOMATO SOUP", "Chop two onions and one clove of garlic very finely.",
        "Soften them in olive oil over a gentle heat for ten minutes.", "Add a kilo of ripe tomatoes, a bay leaf and some water.",
        "Simmer for half an hour, remove the leaf and blend smooth.", "Season with pepper and serve with fresh bread."};
    private static final String[] NOTE = {"SHOPPING", "Buy milk and bread."};

    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start(new Intent(Intent.ACTION_MAIN), new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    public void scanReturnsStraightenedPagesWithoutTheSecondShotAndASearchablePdf() throws Exception {
        // Three shots: CAKE straight, SOUP tilted by 1.2, and CAKE again shifted by 14. The third
        // counts as a second shot of the first page and is dropped, leaving two pages.
        JSONObject data = scan(new JSONObject().put("colorMode", "color"), page(0, 0, CAKE), page(1.2, 0, SOUP), page(0, 14, CAKE));

        JSONArray pages = data.getJSONArray("pages");
        assertEquals(2, pages.length());
        assertTrue(pages.getJSONObject(0).getString("recognizedText").contains("Preheat the oven to 180 degrees"));
        assertTrue(pages.getJSONObject(1).getString("recognizedText").contains("Simmer for half an hour"));
        // The combined text runs straight through a page's lines with newlines between them.
        assertTrue(data.getString("recognizedText").contains("a pinch of salt.\nPeel three apples"));
        List<String> deskews = ShadowLog.getLogsForTag("BridaRexDocumentScanner").stream().map(log -> log.msg)
            .filter(msg -> msg.contains("residual deskew angle=")).collect(Collectors.toList());
        // Only the tilted page logs a residual deskew angle; the number after the last = must lie
        // between 1.0 and 1.4, around the tilt of 1.2 it was drawn with.
        assertEquals(1, deskews.size());
        float angle = Float.parseFloat(deskews.get(0).replaceAll(".*=", ""));
        assertTrue(deskews.toString(), angle > 1.0f && angle < 1.4f);
        // ISO-8859-1 maps each byte to one char, so PDF markers can be searched as text.
        String pdf = new String(Base64.decode(data.getJSONObject("pdf").getString("base64"), 0), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        // The trailing space keeps /Type /Pages out of the count; split yields one more piece than
        // there are matches, so 3 pieces means 2 pages.
        assertEquals(2, pdf.split("/Type /Page ").length - 1);
        // An opening parenthesis before the text shows it is stored as a PDF string, which makes
        // the text searchable.
        assertTrue(pdf.contains("(Preheat the oven to 180 degrees"));
    }

    @Test
    public void grayscaleAndBlackWhiteDropTheColourThatTheOriginalKeeps() throws Exception {
        // includeOriginalPages adds originalBase64, the page before colour processing. Grayscale
        // must keep every sampled pixel's channels within 12 of each other, while the original
        // keeps the coloured heading with a spread above 80.
        JSONObject gray = scan(new JSONObject().put("colorMode", "grayscale").put("includeOriginalPages", true), page(0, 0, CAKE))
            .getJSONArray("pages").getJSONObject(0);
        assertTrue(maxChroma(gray.getString("base64")) < 12);
        assertTrue(maxChroma(gray.getString("originalBase64")) > 80);

        JSONObject blackWhite = scan(new JSONObject().put("colorMode", "blackWhite"), page(0, 0, CAKE))
            .getJSONArray("pages").getJSONObject(0);
        Bitmap bitmap = decode(blackWhite.getString("base64"));
        int midTones = 0;
        // Every third pixel is sampled in each direction; green stands in for brightness, since
        // black-and-white output should be close to 0 or 255.
        for (int y = 0; y < bitmap.getHeight(); y += 3) {
            for (int x = 0; x < bitmap.getWidth(); x += 3) {
                int green = Color.green(bitmap.getPixel(x, y));
                midTones += green > 70 && green < 185 ? 1 : 0;
            }
        }
        // width times height over 9 estimates the sample count, and fewer than 1 in 200 samples
        // may be mid tones; for example, a 900 by 1200 page gives 120000 samples and a limit of
        // 600.
        assertTrue("mid tones " + midTones, midTones < bitmap.getWidth() * bitmap.getHeight() / 9 / 200);
    }

    @Test
    public void theLimitBelowOneIsOnePageAndShortPagesAreNeverDuplicates() throws Exception {
        // pageLimit 0 is treated as 1, so one page is kept; with no limit, two identical NOTE
        // pages are both kept.
        assertEquals(1, scan(new JSONObject().put("pageLimit", 0), page(0, 0, NOTE), page(0, 0, NOTE)).getJSONArray("pages").length());
        assertEquals(2, scan(new JSONObject(), page(0, 0, NOTE), page(0, 0, NOTE)).getJSONArray("pages").length());
    }

    @Test
    public void aReplacedOrCancelledScanIsCancelledAndAMissingScannerIsUnavailable() throws Exception {
        String first = host.post("DocumentScanner", "scan", new JSONObject());
        String second = host.post("DocumentScanner", "scan", new JSONObject());
        // The second scan replaces the first, whose reply is an empty, cancelled result.
        assertEquals("{\"pages\":[],\"cancelled\":true}", host.awaitReply(first, 5000).getJSONObject("data").toString());
        // Cancelling the open scanner ends the second call in the same way.
        ScannerHost.cancelScan(host);
        assertEquals("{\"pages\":[],\"cancelled\":true}", host.awaitReply(second, 1000).getJSONObject("data").toString());

        ScannerHost.scannerModule(host, false);
        // With the scanner module off, scan still succeeds but reports unavailable with a reason,
        // while isAvailable keeps answering true.
        JSONObject missing = host.call("DocumentScanner", "scan", new JSONObject()).getJSONObject("data");
        assertEquals("{\"pages\":[],\"unavailable\":true,\"reason\":\"scanner_module_unavailable\"}", missing.toString());
        assertTrue(host.call("DocumentScanner", "isAvailable", null).getJSONObject("data").getBoolean("available"));
    }

    private JSONObject scan(JSONObject options, JSONObject... pages) throws Exception {
        String callbackId = host.post("DocumentScanner", "scan", options);
        ScannerHost.scanPages(host, new JSONArray(pages), 120_000);
        return host.awaitReply(callbackId, 1000).getJSONObject("data");
    }

    private static JSONObject page(double tilt, int shift, String... lines) throws Exception {
        return new JSONObject().put("lines", new JSONArray(lines)).put("tilt", tilt).put("shift", shift);
    }

    private static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, 0);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The largest difference between two colour channels of a pixel (the red heading shows it). */
    private static int maxChroma(String base64) {
        Bitmap bitmap = decode(base64);
        int max = 0;
        // Every second pixel is sampled in each direction; the red-green and green-blue gaps are
        // compared.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int pixel = bitmap.getPixel(x, y);
                max = Math.max(max, Math.max(Math.abs(Color.red(pixel) - Color.green(pixel)), Math.abs(Color.green(pixel) - Color.blue(pixel))));
            }
        }
        return max;
    }
}
