package com.bridarex.app.knowledgevault;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function0;

// Runs one of the plugin's background tasks, chosen by selector.
public final class KnowledgeVaultResultSupplier implements Function0 {
    /**
     * The selector is fixed at construction, so an instance always runs the same plugin method
     * with its call.
     */
    public final int selector;
    public final KnowledgeVaultFolderPlugin plugin;
    public final PluginCall call;

    public KnowledgeVaultResultSupplier(KnowledgeVaultFolderPlugin plugin, PluginCall call, int selector) {
        this.selector = selector;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final Object invoke() {
        // Selectors 0 to 12 each map to their own method. Any other value, including a negative
        // one, falls through to runFindDocument.
        switch (this.selector) {
            case 0:
                return this.plugin.runGetFolder(this.call);
            case 1:
                return this.plugin.runClearFolder(this.call);
            case 2:
                return this.plugin.runListDocuments(this.call);
            case 3:
                return this.plugin.runGetDocument(this.call);
            case 4:
                return this.plugin.runReadDocument(this.call);
            case 5:
                return this.plugin.runWriteDocument(this.call);
            case 6:
                return this.plugin.runCreateDocument(this.call);
            case 7:
                return this.plugin.runCreateDirectory(this.call);
            case 8:
                return this.plugin.runRenameDocument(this.call);
            case 9:
                return this.plugin.runDeleteDocument(this.call);
            case 10:
                return this.plugin.runMoveDocument(this.call);
            case 11:
                return this.plugin.runReadDocumentChunk(this.call);
            case 12:
                return this.plugin.runWriteDocumentChunk(this.call);
            default:
                return this.plugin.runFindDocument(this.call);
        }
    }
}
