/*
 * Answers the app's ACTION_OPEN_DOCUMENT_TREE request for scripted steps. makeFolder registers a
 * FolderDocumentsProvider under its authority, writes the requested files under the provider's
 * base directory and returns the tree URI. answer waits for the app's started-for-result activity
 * and checks that it is a folder picker. It then delivers either RESULT_OK with that URI and grant
 * flags or RESULT_CANCELED, and waits until the page receives a new script.
 */
package com.bridarex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import com.bridarex.standin.FolderDocumentsProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The user's part in the system folder picker: the app's OPEN_DOCUMENT_TREE is answered with a
 * folder the host makes, served by the FolderDocumentsProvider stand-in, or is cancelled.
 */
public final class FolderPickerHost {
    private FolderPickerHost() {}

    /** {"host":"pickFolder","folder":"Vault","files":{"a.md":"text","notes/":""}} or {"host":"pickFolder","cancel":true} */
    static void pick(Host host, JSONObject step) throws Exception {
        // A cancel step makes no folder and answers with a null tree.
        answer(host, step.optBoolean("cancel") ? null : makeFolder(step.getString("folder"), step.optJSONObject("files")));
    }

    /** Makes the folder with its files ("name/" makes a directory) and returns its tree URI. */
    public static Uri makeFolder(String name, JSONObject files) throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        FolderDocumentsProvider documents = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
        // The Front wrapper around the created provider is registered under the authority, so
        // resolver calls on tree URIs with that authority reach it.
        ContentProviderController.of(new FolderDocumentsProvider.Front(documents)).create(info.authority);
        File folder = new File(FolderDocumentsProvider.base(), name);
        folder.mkdirs();
        // File names come from the keys of files; with files null the folder is made empty.
        for (Iterator<String> paths = files == null ? java.util.Collections.emptyIterator() : files.keys(); paths.hasNext(); ) {
            String path = paths.next();
            File file = new File(folder, path);
            // Parent directories are made first so nested keys can be written; a key ending in "/"
            // only makes a directory, and its value is ignored.
            file.getParentFile().mkdirs();
            if (path.endsWith("/")) file.mkdirs(); else Files.writeString(file.toPath(), files.getString(path));
        }
        // The folder's name serves as the tree's document id.
        return DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, name);
    }

    /** Waits for the app's folder picker, answers it (tree null: cancelled), then for the app's reply. */
    public static void answer(Host host, Uri tree) throws Exception {
        ShadowActivity activity = shadowOf(host.activity);
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits up to 10 s, draining the looper; if no request has come by then, it throws
        // IllegalStateException.
        while (activity.peekNextStartedActivityForResult() == null) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("no folder picker was started");
            host.drain();
            Thread.sleep(10);
        }
        // getNextStartedActivityForResult consumes the request, unlike the peek used for waiting.
        Intent request = activity.getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction())) throw new IllegalStateException("not a folder picker: " + request + " " + request.getExtras());
        System.out.println("host picker " + (tree == null ? "cancelled" : "picked " + tree));
        Intent data = tree == null ? null : new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Counting scripts before delivering the result lets the loop below end on the app's next
        // script to the page; it gives up 10 s after the first deadline without throwing.
        int seen = scripts();
        activity.receiveResult(request, tree == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        while (scripts() == seen && System.currentTimeMillis() < deadline + 10_000) {
            host.drain();
            Thread.sleep(10);
        }
    }

    private static int scripts() {
        // The list is read under its own lock, as Host does when it reads SCRIPTS.
        synchronized (RecordingWebView.SCRIPTS) {
            return RecordingWebView.SCRIPTS.size();
        }
    }
}
