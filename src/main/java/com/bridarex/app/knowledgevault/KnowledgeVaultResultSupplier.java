package com.bridarex.app.knowledgevault;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function0;

// Runs one of the plugin's background tasks, chosen by selector.
public final class KnowledgeVaultResultSupplier implements Function0 {
    /**
     * The selector is fixed at construction, so an instance always runs the same static method
     * with its plugin and call.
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
        // one, falls through to d.
        switch (this.selector) {
            case 0:
                return KnowledgeVaultFolderPlugin.c(this.plugin, this.call);
            case 1:
                return KnowledgeVaultFolderPlugin.f(this.plugin, this.call);
            case 2:
                return KnowledgeVaultFolderPlugin.q(this.plugin, this.call);
            case 3:
                return KnowledgeVaultFolderPlugin.s(this.plugin, this.call);
            case 4:
                return KnowledgeVaultFolderPlugin.u(this.plugin, this.call);
            case 5:
                return KnowledgeVaultFolderPlugin.e(this.plugin, this.call);
            case 6:
                return KnowledgeVaultFolderPlugin.j(this.plugin, this.call);
            case 7:
                return KnowledgeVaultFolderPlugin.y(this.plugin, this.call);
            case 8:
                return KnowledgeVaultFolderPlugin.p(this.plugin, this.call);
            case 9:
                return KnowledgeVaultFolderPlugin.g(this.plugin, this.call);
            case 10:
                return KnowledgeVaultFolderPlugin.i(this.plugin, this.call);
            case 11:
                return KnowledgeVaultFolderPlugin.m(this.plugin, this.call);
            case 12:
                return KnowledgeVaultFolderPlugin.o(this.plugin, this.call);
            default:
                return KnowledgeVaultFolderPlugin.d(this.plugin, this.call);
        }
    }
}
