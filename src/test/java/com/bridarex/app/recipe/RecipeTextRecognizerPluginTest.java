/*
 * Tests RecipeTextRecognizer.recognizeText, which takes an image under imageData and replies with
 * the recognised text. Native graphics mode gives real bitmaps, so ScannerHost can draw the
 * printed lines into a photo. Host output goes to a null stream to keep the run quiet, and error()
 * asserts the failure before returning its message.
 */
package com.bridarex.app.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.bridarex.app.host.Host;
import com.bridarex.app.host.ScannerHost;
import java.io.OutputStream;
import java.io.PrintStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipeTextRecognizerPluginTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start(new Intent(Intent.ACTION_MAIN), new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    public void recognizesThePrintedWordsOfAPhoto() throws Exception {
        JSONObject call = new JSONObject().put("pluginId", "RecipeTextRecognizer").put("methodName", "recognizeText");
        // callWithTextPhoto draws the two lines into an image, puts it under imageData in the call
        // and waits up to 20 seconds for the reply.
        JSONObject reply = ScannerHost.callWithTextPhoto(host, call,
            new JSONArray().put("Pancakes: 250 g flour, 2 eggs,").put("half a litre of milk."), "imageData", true, 20_000);
        String text = reply.getJSONObject("data").getString("text");
        // Printed lines are joined with a newline; only the prefix up to milk is checked, so the
        // final full stop may be missed.
        assertTrue(text, text.startsWith("Pancakes: 250 g flour, 2 eggs,\nhalf a litre of milk"));
    }

    @Test
    public void rejectsAMissingUndecodableOrMalformedImage() throws Exception {
        // Three failures: without imageData the call names the missing key; a data URL whose
        // payload is not a usable image gives invalid_image; the malformed value QUJDR gives
        // native_ocr_failed.
        assertEquals("Missing 'imageData'", error(new JSONObject()));
        assertEquals("invalid_image", error(new JSONObject().put("imageData", "data:image/png;base64,bm90IGEgcGljdHVyZQ==")));
        assertEquals("native_ocr_failed", error(new JSONObject().put("imageData", "QUJDR")));
    }

    private String error(JSONObject options) throws Exception {
        JSONObject reply = host.call("RecipeTextRecognizer", "recognizeText", options);
        assertEquals(false, reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }
}
