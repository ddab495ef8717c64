/*
 * Wraps a plugin with a selector so that invoke runs one of three call-free static operations: 0
 * clears everything, 1 checks availability, and any other kind lists active documents.
 */
package com.bridarex.app.documents;

import f9.IoAction;

public final class DocumentOfflineStorageTask implements IoAction {

    public final DocumentOfflineStoragePlugin plugin;
    public final int kind;

    public DocumentOfflineStorageTask(final DocumentOfflineStoragePlugin plugin, final int kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return DocumentOfflineStoragePlugin.runClearAll(plugin);
            case 1:
                return DocumentOfflineStoragePlugin.runIsAvailable(plugin);
            default:
                return DocumentOfflineStoragePlugin.runListActiveDocuments(plugin);
        }
    }
}
