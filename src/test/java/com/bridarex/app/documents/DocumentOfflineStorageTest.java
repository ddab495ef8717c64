/*
 * Checks the DocumentOfflineStorage plugin under Robolectric through Host's bridge calls:
 * documents are stored with setPolicy, beginWrite, appendChunk and commitWrite, then read, listed,
 * rendered, reconciled and cleared. Each test starts with family fam of account acc activated and
 * the biometric sensor able to authenticate, and doc, chunk and store build every request from
 * those same ids. The list and render calls take a token that authorizeOfflineAccess returns once
 * the offline page is loaded and the prompt is passed. ok and error assert a call's outcome and
 * return its data or its error code.
 */
package com.bridarex.app.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;
import com.bridarex.app.host.DocumentHost;
import com.bridarex.app.host.Host;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class DocumentOfflineStorageTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start(new Intent(Intent.ACTION_MAIN), new PrintStream(OutputStream.nullOutputStream()));
        ShadowBiometricManager sensor = Shadow.extract(host.activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        // Every doc() request names account acc and family fam, the ones activated here.
        ok("activateFamily", new JSONObject().put("accountId", "acc").put("familyId", "fam"));
    }

    @Test
    public void storesChunksAndReadsThemBackByIds() throws Exception {
        byte[] pdf = DocumentHost.twoPagePdf();
        // Stored in three chunks; readChunk at offset 0 gives back the whole file, as the equality
        // below expects.
        store("scan", "pdf", "Scan", pdf, 3);
        assertTrue(ok("inspect", doc("scan")).getBoolean("available"));
        String data = ok("readChunk", doc("scan").put("offset", 0)).getString("data");
        assertArrayEquals(pdf, Base64.decode(data, Base64.NO_WRAP));
    }

    @Test
    public void appendChunkTakesOnlyTheNextOffsetOfAKnownWrite() throws Exception {
        ok("setPolicy", doc("d").put("keepOffline", true).put("policyRevision", "r1"));
        // Opens an 8-byte write; the steps below show that only the offset following what has
        // already been written is taken, starting at 0.
        String writeId = ok("beginWrite", doc("d").put("policyRevision", "r1").put("kind", "image").put("sizeBytes", 8)).getString("writeId");
        // Offset 4 is rejected before anything has been written.
        assertEquals("INVALID_ARGUMENT", error("appendChunk", chunk(writeId, 4, new byte[4])));
        ok("appendChunk", chunk(writeId, 0, new byte[4]));
        // Resending offset 0 after 4 bytes is rejected too, since the next offset is now 4.
        assertEquals("INVALID_ARGUMENT", error("appendChunk", chunk(writeId, 0, new byte[4])));
        // Committing with only 4 of the 8 bytes fails.
        assertEquals("WRITE_FAILED", error("commitWrite", new JSONObject().put("writeId", writeId)));
        // After that failed commit the write id is no longer known, so even the right next offset,
        // 4, gives NOT_FOUND.
        assertEquals("NOT_FOUND", error("appendChunk", chunk(writeId, 4, new byte[4])));
    }

    @Test
    public void offlineGrantListsByTitleIgnoringCaseAndRendersAPdfPage() throws Exception {
        store("photo", "image", "holiday photo", DocumentHost.jpeg(), 2);
        store("scan", "pdf", "Tax return", DocumentHost.twoPagePdf(), 1);
        showOfflinePage();
        // The token from a passed prompt while the offline page shows; the list and render calls
        // below take it.
        String token = authorize("pass").getJSONObject("data").getString("accessToken");
        JSONArray documents = ok("listActiveDocuments", new JSONObject().put("accessToken", token)).getJSONArray("documents");
        // Ordering ignores case: "holiday photo" comes first even though 'T' sorts before 'h' in a
        // case-sensitive order.
        assertEquals("holiday photo", documents.getJSONObject(0).getString("title"));
        assertEquals("Tax return", documents.getJSONObject(1).getString("title"));
        // Page index 1 is the PDF's second page; with maxWidth 800 the test expects an 800×618
        // image and a page count of 2.
        JSONObject page = ok("renderPageByHandle", new JSONObject().put("accessToken", token)
            .put("handle", documents.getJSONObject(1).getString("handle")).put("pageIndex", 1).put("maxWidth", 800));
        assertEquals(2, page.getInt("pageCount"));
        assertEquals(800, page.getInt("width"));
        assertEquals(618, page.getInt("height"));
    }

    @Test
    public void grantNeedsTheOfflinePageAndAPassedPromptAndEndsOnPause() throws Exception {
        // With no offline page loaded and no prompt answered, the grant fails.
        assertFalse(authorize(null).getBoolean("success"));
        showOfflinePage();
        assertEquals("UNAVAILABLE", authorize("cancel").getJSONObject("error").getString("code"));
        String token = authorize("pass").getJSONObject("data").getString("accessToken");
        // An altered token is not accepted.
        assertEquals("UNAVAILABLE", error("listActiveDocuments", new JSONObject().put("accessToken", "x" + token)));
        token = authorize("pass").getJSONObject("data").getString("accessToken");
        // Pausing and resuming the activity ends a grant taken before the pause.
        host.controller.pause().resume();
        assertEquals("UNAVAILABLE", error("listActiveDocuments", new JSONObject().put("accessToken", token)));
    }

    @Test
    public void reconcileRemovesWhatTheAuthorityNoLongerListsAndQuarantineLocks() throws Exception {
        store("photo", "image", "Photo", new byte[] {1, 2, 3}, 1);
        store("scan", "pdf", "Scan", DocumentHost.twoPagePdf(), 1);
        JSONObject family = new JSONObject().put("accountId", "acc").put("familyId", "fam");
        // A refresh with token t1 is begun before the reconcile that carries the same token.
        ok("beginAuthorityRefresh", new JSONObject(family.toString()).put("authorityToken", "t1"));
        JSONArray listed = new JSONArray().put(new JSONObject().put("documentId", "scan").put("fingerprint", "fp-scan").put("title", "Scan"));
        // Only scan is listed, with the fingerprint doc() gives it, so photo is the one document
        // removed.
        assertEquals(1, ok("reconcileActiveDocuments", new JSONObject(family.toString()).put("authorityToken", "t1").put("documents", listed)).getInt("removedCount"));
        assertFalse(ok("inspect", doc("photo")).getBoolean("available"));
        assertTrue(ok("inspect", doc("scan")).getBoolean("available"));
        // Quarantine makes even a listed document unavailable.
        ok("quarantineFamily", family);
        assertFalse(ok("inspect", doc("scan")).getBoolean("available"));
        // After quarantine, a new refresh for the family fails with POLICY_MISMATCH.
        assertEquals("POLICY_MISMATCH", error("beginAuthorityRefresh", new JSONObject(family.toString()).put("authorityToken", "t2")));
    }

    @Test
    public void clearAccountAndClearAllDeleteTheStoredDocuments() throws Exception {
        store("scan", "pdf", "Scan", DocumentHost.twoPagePdf(), 1);
        // The directory the test checks for stored files; each stored document's bytes sit in a
        // content.bin somewhere under it.
        File root = new File(host.activity.getNoBackupFilesDir(), "bridarex-document-offline/v1");
        ok("setPolicy", doc("photo").put("keepOffline", true).put("policyRevision", "r1"));
        String writeId = ok("beginWrite", doc("photo").put("policyRevision", "r1").put("kind", "image").put("sizeBytes", 4)).getString("writeId");
        ok("appendChunk", chunk(writeId, 0, new byte[2]));
        // Clearing a different account leaves this account's open write usable, as the append and
        // commit after it show.
        ok("clearAccount", new JSONObject().put("accountId", "other")); // keeps this account's upload under way
        ok("appendChunk", chunk(writeId, 2, new byte[2]));
        ok("commitWrite", new JSONObject().put("writeId", writeId));
        // Counts the content.bin files: one for scan and one for photo.
        assertEquals(2, java.nio.file.Files.walk(root.toPath()).map(java.nio.file.Path::toFile).filter(file -> file.getName().equals("content.bin")).count());
        ok("clearAccount", new JSONObject().put("accountId", "acc"));
        assertEquals(0, java.nio.file.Files.walk(root.toPath()).map(java.nio.file.Path::toFile).filter(file -> file.getName().equals("content.bin")).count());
        // Activated again, as in setup, before storing one more document, so that clearAll has
        // something to delete.
        ok("activateFamily", new JSONObject().put("accountId", "acc").put("familyId", "fam"));
        store("scan", "pdf", "Scan", DocumentHost.twoPagePdf(), 1);
        ok("clearAll", new JSONObject());
        // clearAll removes the whole root directory, not only the content files.
        assertFalse(root.exists());
    }

    private void store(String id, String kind, String title, byte[] bytes, int chunks) throws Exception {
        ok("setPolicy", doc(id).put("keepOffline", true).put("policyRevision", "r1"));
        String writeId = ok("beginWrite", doc(id).put("policyRevision", "r1").put("kind", kind).put("title", title)
            .put("sizeBytes", bytes.length)).getString("writeId");
        // The chunk size is the length divided by the chunk count, rounded up: 3 bytes in 1 chunk
        // make one 3-byte chunk, and 10 bytes in 3 chunks give size 4 at offsets 0, 4 and 8, the
        // last only 2 bytes long.
        int size = (bytes.length + chunks - 1) / chunks;
        for (int from = 0; from < bytes.length; from += size) {
            // The end is capped at the length, so copyOfRange returns a short last chunk instead
            // of padding it with zeros.
            ok("appendChunk", chunk(writeId, from, java.util.Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + size))));
        }
        ok("commitWrite", new JSONObject().put("writeId", writeId));
    }

    private static JSONObject doc(String id) throws Exception {
        // The fingerprint is "fp-" plus the id, the same value the reconcile test lists for scan.
        return new JSONObject().put("accountId", "acc").put("familyId", "fam").put("documentId", id).put("fingerprint", "fp-" + id);
    }

    private static JSONObject chunk(String writeId, int offset, byte[] bytes) throws Exception {
        // Bytes travel as Base64 without line breaks, the same flag used to decode readChunk's
        // data.
        return new JSONObject().put("writeId", writeId).put("offset", offset).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    private void showOfflinePage() {
        // Loads the bridge's error URL, the page the grant depends on; drain then runs the load's
        // work on the main looper.
        host.webView().loadUrl(host.activity.getBridge().getErrorUrl());
        host.drain();
    }

    /** authorizeOfflineAccess; the user then passes ("pass") or cancels the prompt, or none shows (null). The whole reply. */
    private JSONObject authorize(String user) throws Exception {
        // Posted without waiting, so the prompt can be answered before the reply is read.
        String id = host.post("DocumentOfflineStorage", "authorizeOfflineAccess", new JSONObject());
        if (user != null) {
            // Runs main-looper work until a prompt shows, sleeping 10 ms between looks, for at
            // most 10 s of real time.
            for (long end = System.currentTimeMillis() + 10_000; ShadowBiometricPrompt.getCurrentPrompt() == null && System.currentTimeMillis() < end; ) {
                host.drain();
                Thread.sleep(10);
            }
            if (user.equals("pass")) {
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            } else {
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
            }
        }
        // Returns the whole reply so callers can read data on success or error on failure; it
        // waits up to 10 s.
        return host.awaitReply(id, 10_000);
    }

    private JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call("DocumentOfflineStorage", method, options);
        // The failure message carries the method name and the full reply.
        assertTrue(method + " " + reply, reply.getBoolean("success"));
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    private String error(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call("DocumentOfflineStorage", method, options);
        assertFalse(method + " " + reply, reply.getBoolean("success"));
        // Only the error code is returned, for example INVALID_ARGUMENT.
        return reply.getJSONObject("error").getString("code");
    }
}
