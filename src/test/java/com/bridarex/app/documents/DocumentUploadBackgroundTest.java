/*
 * Drives the DocumentUploadBackground plugin through Host.call, as the page would, to check three
 * things: that a "begin" lease starts a foreground service, that staged bytes reach host.standIn's
 * objects only when committed under a lease, and that a queued commit can be cancelled. Each test
 * stages a file with beginStaging, then sends one appendStagingChunk holding the whole PDF at
 * offset 0, and later commits by writeId. The @After step ends the "lease" token after every test,
 * so a lease begun in one test does not carry into the next.
 */
package com.bridarex.app.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.util.Base64;
import com.bridarex.app.host.DocumentHost;
import com.bridarex.app.host.Host;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentUploadBackgroundTest {
    /**
     * Sent as the bucket in every staging request; stored objects are keyed as BUCKET + "/" +
     * storagePath, which is how the assertions on host.standIn.objects read them back.
     */
    private static final String BUCKET = "demo.appspot.com";
    private Host host;
    /**
     * The same bytes are staged by every test and compared with what storage holds.
     */
    private final byte[] pdf = DocumentHost.twoPagePdf();

    @Before
    public void start() throws Exception {
        // Each test gets a fresh Host that starts MainActivity; the PrintStream throws away the
        // host's trace output.
        host = Host.start(new Intent(Intent.ACTION_MAIN), new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    public void aLeaseRunsTheServiceWhileAStagedFileIsCommittedToStorage() throws Exception {
        call("begin", new JSONObject().put("token", "lease"));
        // Robolectric only records the service start, so the test takes the intent from the
        // activity's shadow and builds the service itself to run its onCreate.
        Intent started = shadowOf(host.activity).getNextStartedService();
        assertEquals(DocumentUploadBackgroundPlugin.UploadExecutionService.class.getName(), started.getComponent().getClassName());
        DocumentUploadBackgroundPlugin.UploadExecutionService service =
            Robolectric.buildService(DocumentUploadBackgroundPlugin.UploadExecutionService.class, started).create().get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must carry the ongoing flag.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        String writeId = stage("families/fam/inbox/document-uploads/scan.pdf");
        assertTrue(call("commitStaging", new JSONObject().put("writeId", writeId)).getJSONObject("data").getBoolean("uploaded"));
        // The committed object must hold exactly the staged bytes.
        assertArrayEquals(pdf, host.standIn.objects.get(BUCKET + "/families/fam/inbox/document-uploads/scan.pdf"));
        call("end", new JSONObject().put("token", "lease"));
        // Ending the lease must stop the same service component that begin started.
        assertEquals(started.getComponent(), shadowOf(host.activity).getNextStoppedService().getComponent());
    }

    @After
    public void endLease() throws Exception {
        // Runs even after a test that never began the lease; the reply is not checked.
        call("end", new JSONObject().put("token", "lease"));
    }

    @Test
    public void commitNeedsEveryChunkAtItsOffsetAndALease() throws Exception {
        String writeId = stage("families/fam/inbox/document-uploads/a.pdf");
        // No lease is active here, so the commit is rejected for the lease before anything else is
        // checked.
        assertEquals("Native background upload lease is inactive", message(call("commitStaging", new JSONObject().put("writeId", writeId))));
        JSONObject replay = new JSONObject().put("writeId", writeId).put("offset", 0).put("data", Base64.encodeToString(pdf, Base64.NO_WRAP));
        // Sending the chunk already written at offset 0 a second time is refused.
        assertEquals("Invalid native document upload chunk", message(call("appendStagingChunk", replay)));
        // b.pdf is begun but never gets a chunk, so once the lease is active its commit fails as
        // incomplete rather than on the lease.
        JSONObject other = call("beginStaging", staging("families/fam/inbox/document-uploads/b.pdf"));
        call("begin", new JSONObject().put("token", "lease"));
        assertEquals("Native document upload is incomplete",
            message(call("commitStaging", new JSONObject().put("writeId", other.getJSONObject("data").getString("writeId")))));
    }

    @Test
    public void cancellingACommitStillQueuedSettlesItAndDeletesItsStagedFile() throws Exception {
        call("begin", new JSONObject().put("token", "lease"));
        // Server answers stall until released; the finally block releases them even if staging or
        // posting throws, so the awaits below can finish.
        host.standIn.holdUploads(true);
        String[] commits = new String[4];
        String writeId = null;
        try {
            for (int i = 0; i < 4; i++) {
                writeId = stage("families/fam/inbox/document-uploads/" + i + ".pdf");
                // post returns a callback id without waiting, so all four commits are in flight at
                // the same time.
                commits[i] = host.post("DocumentUploadBackground", "commitStaging", new JSONObject().put("writeId", writeId));
                Thread.sleep(300);
            }
            // writeId still holds the last value from the loop, the one for 3.pdf.
            call("cancelStaging", new JSONObject().put("writeId", writeId));
        } finally {
            host.standIn.holdUploads(false);
        }
        assertEquals("Native document upload cancelled", message(host.awaitReply(commits[3], 10_000)));
        for (int i = 0; i < 3; i++) {
            assertTrue(host.awaitReply(commits[i], 10_000).getBoolean("success"));
        }
        // The cancelled file must never reach storage.
        assertNull(host.standIn.objects.get(BUCKET + "/families/fam/inbox/document-uploads/3.pdf"));
        File staging = new File(host.activity.getCacheDir(), "document-upload-staging");
        // Staged files are removed after each commit settles rather than at once, so this loop
        // polls the cache's staging folder for up to 5 s before the final check.
        for (long end = System.currentTimeMillis() + 5_000; staging.list().length > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20); // each commit deletes its staged files after it settles
        }
        assertEquals(0, staging.list().length);
    }

    /**
     * Stages the whole PDF as a single chunk at offset 0 and returns the writeId from
     * beginStaging's data; the file is complete but not yet committed.
     */
    private String stage(String path) throws Exception {
        String writeId = call("beginStaging", staging(path)).getJSONObject("data").getString("writeId");
        call("appendStagingChunk", new JSONObject().put("writeId", writeId).put("offset", 0)
            .put("data", Base64.encodeToString(pdf, Base64.NO_WRAP)));
        return writeId;
    }

    private JSONObject staging(String path) throws Exception {
        // The declared sizeBytes equals the length of the one chunk that stage() appends.
        return new JSONObject().put("familyId", "fam").put("storagePath", path).put("bucket", BUCKET)
            .put("mimeType", "application/pdf").put("authToken", "id-token").put("appId", "1:1:android:1").put("sizeBytes", pdf.length);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("DocumentUploadBackground", method, options);
    }

    /**
     * Reads error.message from a rejected reply; a resolved reply has no error object, so
     * getJSONObject throws JSONException.
     */
    private static String message(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }
}
