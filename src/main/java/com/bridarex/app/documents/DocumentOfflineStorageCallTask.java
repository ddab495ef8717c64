/*
 * Bundles a plugin and a PluginCall with an integer selector so that one IoAction object can later
 * run any of fourteen static DocumentOfflineStoragePlugin operations. invoke switches on kind and
 * returns whatever the chosen operation returns.
 */
package com.bridarex.app.documents;

import com.getcapacitor.PluginCall;

import f9.IoAction;

public final class DocumentOfflineStorageCallTask implements IoAction {

    public final DocumentOfflineStoragePlugin plugin;
    public final PluginCall call;
    public final int kind;

    /**
     * kind is fixed at 13 here, which no case matches, so invoke falls to the default branch and
     * runs runAbortWrite.
     */
    public DocumentOfflineStorageCallTask(final DocumentOfflineStoragePlugin plugin, final PluginCall call) {
        this.kind = 13;
        this.call = call;
        this.plugin = plugin;
    }

    /**
     * kind values 0 to 12 pick the cases below. Any other value, negatives included, runs
     * runAbortWrite.
     */
    public DocumentOfflineStorageCallTask(final DocumentOfflineStoragePlugin plugin, final PluginCall call, final int kind) {
        this.plugin = plugin;
        this.call = call;
        this.kind = kind;
    }

    /**
     * Every branch passes the same stored plugin and call to a static method, so the object can be
     * built on one thread and invoked on another.
     */
    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return DocumentOfflineStoragePlugin.runReadChunk(plugin, call);
            case 1:
                return DocumentOfflineStoragePlugin.runBeginWrite(plugin, call);
            case 2:
                return DocumentOfflineStoragePlugin.runAppendChunk(plugin, call);
            case 3:
                return DocumentOfflineStoragePlugin.runClearAccount(plugin, call);
            case 4:
                return DocumentOfflineStoragePlugin.runReadChunkByHandle(plugin, call);
            case 5:
                return DocumentOfflineStoragePlugin.runCommitWrite(plugin, call);
            case 6:
                return DocumentOfflineStoragePlugin.runQuarantineFamily(plugin, call);
            case 7:
                return DocumentOfflineStoragePlugin.runReconcileActiveDocuments(plugin, call);
            case 8:
                return DocumentOfflineStoragePlugin.runActivateFamily(plugin, call);
            case 9:
                return DocumentOfflineStoragePlugin.runRenderPageByHandle(plugin, call);
            case 10:
                return DocumentOfflineStoragePlugin.runRemove(plugin, call);
            case 11:
                return DocumentOfflineStoragePlugin.runBeginAuthorityRefresh(plugin, call);
            case 12:
                return DocumentOfflineStoragePlugin.runSetPolicy(plugin, call);
            default:
                return DocumentOfflineStoragePlugin.runAbortWrite(plugin, call);
        }
    }
}
