/*
 * Tests the NativeShare plugin's staged sharing. beginShare declares files with their names, types
 * and sizes and returns a shareId; appendChunk sends each file's bytes as Base64 at a byte offset;
 * presentShare opens the share sheet once every file is full. Host output goes to out, so emitted
 * events such as shareFinished can be found in its text. ShareHost.pickShareTarget plays the
 * user's choice of target.
 */
package com.bridarex.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import com.bridarex.app.host.Host;
import com.bridarex.app.host.ShareHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Test
    public void stagedFilesReachTheShareSheetAndThePickedTargetIsReported() throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_MAIN), new PrintStream(out, true));
        host.post("NativeShare", "addListener", new JSONObject().put("eventName", "shareFinished"));
        // plan.txt declares 7 bytes, filled by 3, 3 and 1 bytes at offsets 0, 3 and 6; the 3 bytes
        // of liste.csv come in one chunk.
        String id = begin(host, "[{fileName:'plan.txt',mimeType:'text/plain',sizeBytes:7},{fileName:'liste.csv',mimeType:'text/csv',sizeBytes:3}]");
        chunk(host, id, 0, 0, "Mo ");
        chunk(host, id, 0, 3, "Di!");
        chunk(host, id, 0, 6, "\n");
        chunk(host, id, 1, 0, "a;1");
        JSONObject presented = host.call("NativeShare", "presentShare", new JSONObject().put("shareId", id));
        assertFalse(presented.toString(), presented.getJSONObject("data").getBoolean("completed")); // the sheet may yet be dismissed

        // The started activity is a chooser; the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(host.activity).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("text/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, uris.size());
        // Each Uri is in EXTRA_STREAM and in ClipData as well, with read permission granted, so
        // the chosen app can open it.
        assertEquals(uris.get(1), send.getClipData().getItemAt(1).getUri());
        assertEquals("Mo Di!\n", ShareHost.read(host, uris.get(0)));

        ShareHost.pickShareTarget(host, new JSONObject("{package:'com.example.mail',class:'com.example.mail.Compose'}"));
        // The event reports the package as activityType with targetSelected true, yet completed
        // stays false.
        assertTrue(out.toString(), out.toString().contains("<- event NativeShare.shareFinished {\"shareId\":\"" + id
            + "\",\"completed\":false,\"targetSelected\":true,\"cancelled\":false,\"activityType\":\"com.example.mail\"}"));
    }

    @Test
    public void chunksMustComeInOrderAndFillExactlyTheDeclaredSizes() throws Exception {
        Host host = Host.start(new Intent(Intent.ACTION_MAIN), new PrintStream(out, true));
        String gap = begin(host, "[{fileName:'a.txt',mimeType:'text/plain',sizeBytes:4}]");
        // The file declares 4 bytes; a first chunk at offset 2 leaves a gap and is refused.
        assertEquals("INVALID_CHUNK", error(chunk(host, gap, 0, 2, "cd")));
        assertEquals("NOT_FOUND", error(chunk(host, gap, 0, 0, "ab"))); // the refused chunk dropped its share
        String over = begin(host, "[{fileName:'a.txt',mimeType:'text/plain',sizeBytes:4}]");
        // Five bytes overflow the declared four.
        assertEquals("INVALID_CHUNK", error(chunk(host, over, 0, 0, "abcde")));
        String part = begin(host, "[{fileName:'a.txt',mimeType:'text/plain',sizeBytes:4}]");
        chunk(host, part, 0, 0, "ab");
        // Only 2 of the 4 bytes arrived, so the sheet is not opened.
        assertEquals("share_incomplete", error(host.call("NativeShare", "presentShare", new JSONObject().put("shareId", part))));
        // A file of 67108864 bytes, which is 64 MiB, together with a one-byte file is refused with
        // INVALID_FILES.
        assertEquals("INVALID_FILES", error(host.call("NativeShare", "beginShare",
            new JSONObject("{files:[{fileName:'a',sizeBytes:67108864},{fileName:'b',sizeBytes:1}]}"))));
    }

    private static String begin(Host host, String files) throws Exception {
        // shareId is read without checking success, so a refused begin fails here.
        return host.call("NativeShare", "beginShare", new JSONObject("{files:" + files + "}")).getJSONObject("data").getString("shareId");
    }

    private static JSONObject chunk(Host host, String id, int file, int offset, String text) throws Exception {
        // The text is encoded as UTF-8, so offsets and declared sizes count bytes.
        return host.call("NativeShare", "appendChunk", new JSONObject().put("shareId", id).put("fileIndex", file).put("offset", offset)
            .put("data", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
    }

    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }
}
