/*
 * Defers one of three plugin tasks until the no-argument invoke is called. Variant 0 runs
 * NativeSharePlugin.openOrShareTask and variant 1 runs saveToDeviceTask, each with the stored
 * PluginCall. Any other variant runs DocumentOfflineStoragePlugin.storageTaskForActivity with the
 * stored g0_2. Each branch casts the plugin and argument, so they must match the variant or a
 * ClassCastException is thrown.
 */
package com.bridarex.app.share;

import androidx.fragment.app.g0_2;

import com.bridarex.app.documents.DocumentOfflineStoragePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

public final class DeferredPluginCall implements f9.a_2 {
    // Selects which plugin task runs when invoked.
    public final int variant;
    public final Plugin plugin;
    public final Object argument;

    public DeferredPluginCall(Plugin plugin, Object argument, int variant) {
        this.variant = variant;
        this.plugin = plugin;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (variant) {
            case 0:
                return NativeSharePlugin.openOrShareTask((NativeSharePlugin) plugin, (PluginCall) argument);
            case 1:
                return NativeSharePlugin.saveToDeviceTask((NativeSharePlugin) plugin, (PluginCall) argument);
            default:
                return DocumentOfflineStoragePlugin.storageTaskForActivity((DocumentOfflineStoragePlugin) plugin, (g0_2) argument);
        }
    }
}
