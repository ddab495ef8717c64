/*
 * Exercises the KnowledgeVaultFolder plugin. A folder is chosen through pickFolder and answered by
 * FolderPickerHost with a tree Uri; after that, documents in the folder can be listed, read,
 * created and written in chunks. pickFolder is posted rather than called because its reply only
 * arrives once the picker is answered, so pick posts, answers, then waits up to five seconds. data
 * asserts success and returns the payload, while error asserts failure and returns the error
 * message.
 */
package com.bridarex.app.knowledgevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import com.bridarex.app.host.FolderPickerHost;
import com.bridarex.app.host.Host;
import com.bridarex.standin.FolderDocumentsProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeVaultFolderPluginTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start(new Intent(Intent.ACTION_MAIN), System.out);
    }

    @Test
    public void picksAFolderListsItByNameReadsAndWrites() throws Exception {
        // Before any folder is picked, listing fails with NO_FOLDER.
        assertEquals("NO_FOLDER", error(call("listDocuments", null)));
        // makeFolder takes entry names mapped to contents; the entry notes/ is listed below as
        // notes, without the slash.
        JSONObject folder = pick(FolderPickerHost.makeFolder("Vault", new JSONObject()
            .put("Zeta.md", "z").put("alpha.md", "# Alpha").put("Beta.txt", "b").put("notes/", "")));
        assertEquals("Vault", folder.getString("name"));
        assertTrue(folder.getBoolean("accessible"));
        // The order is case-insensitive by name: alpha, Beta, notes, Zeta. Plain code-point order
        // would put Beta and Zeta before alpha.
        assertEquals(List.of("alpha.md", "Beta.txt", "notes", "Zeta.md"), names());
        // Document ids are paths inside the picked tree, starting with the folder name.
        assertEquals("# Alpha", data(call("readDocument", doc("Vault/alpha.md"))).getString("text"));

        // The new file goes into the picked folder, and the line after next reads it straight from
        // the provider's directory on disk to prove the text was written.
        data(call("createDocument", new JSONObject().put("name", "today.md").put("text", "# Today")));
        assertEquals(List.of("alpha.md", "Beta.txt", "notes", "today.md", "Zeta.md"), names());
        assertEquals("# Today", Files.readString(new File(FolderDocumentsProvider.base(), "Vault/today.md").toPath()));
    }

    @Test
    public void aSecondPickerIsRefusedAndACancelledOneKeepsTheFolder() throws Exception {
        pick(FolderPickerHost.makeFolder("Vault", null));
        // A second picker is left open after Vault was picked; while it waits, a further
        // pickFolder fails at once with PICKER_BUSY.
        String first = host.post("KnowledgeVaultFolder", "pickFolder", null);
        assertEquals("PICKER_BUSY", error(call("pickFolder", null)));
        // Answering null cancels the open picker; its reply says cancelled yet still names Vault,
        // so the earlier choice survives.
        FolderPickerHost.answer(host, null);
        JSONObject cancelled = data(host.awaitReply(first, 5_000));
        assertTrue(cancelled.getBoolean("cancelled"));
        assertEquals("Vault", cancelled.getString("name"));
    }

    @Test
    public void chunksReplaceAtOffsetZeroAndOtherwiseOnlyAppend() throws Exception {
        pick(FolderPickerHost.makeFolder("Vault", new JSONObject().put("log.txt", "abc")));
        // log.txt holds abc, 3 bytes; offset 2 is neither 0 nor the current length, so the write
        // is refused.
        assertEquals("INVALID_OFFSET", error(call("writeDocumentChunk", chunk(2, "de"))));
        // Offset 3 equals the length, so de is appended, giving abcde.
        data(call("writeDocumentChunk", chunk(3, "de")));
        assertEquals("abcde", data(call("readDocument", doc("Vault/log.txt"))).getString("text"));
        // Offset 0 replaces the whole content: abcde becomes xy, not xycde.
        data(call("writeDocumentChunk", chunk(0, "xy")));
        assertEquals("xy", data(call("readDocument", doc("Vault/log.txt"))).getString("text"));
    }

    private JSONObject pick(Uri tree) throws Exception {
        String picking = host.post("KnowledgeVaultFolder", "pickFolder", null);
        FolderPickerHost.answer(host, tree);
        return data(host.awaitReply(picking, 5_000));
    }

    private List<String> names() throws Exception {
        JSONArray documents = data(call("listDocuments", null)).getJSONArray("documents");
        List<String> names = new ArrayList<>();
        // Names are kept in reply order, so comparing lists also checks the sort.
        for (int i = 0; i < documents.length(); i++) names.add(documents.getJSONObject(i).getString("name"));
        return names;
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("KnowledgeVaultFolder", method, options);
    }

    private static JSONObject doc(String documentId) throws Exception {
        return new JSONObject().put("documentId", documentId);
    }

    private static JSONObject chunk(int offset, String text) throws Exception {
        // Every chunk targets Vault/log.txt; the text's bytes, in the platform default charset, go
        // as Base64 without line breaks.
        return doc("Vault/log.txt").put("offset", offset).put("data", Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(String.valueOf(reply), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }
}
