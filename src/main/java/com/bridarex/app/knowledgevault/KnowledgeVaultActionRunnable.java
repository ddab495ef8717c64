package com.bridarex.app.knowledgevault;

import com.bridarex.app.share.NativeSharePlugin;
import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function0;

// Hands a task and its call to the plugin chosen by selector.
public final class KnowledgeVaultActionRunnable implements Runnable {

    public final int selector;
    public final Function0 task;
    public final PluginCall call;

    public KnowledgeVaultActionRunnable(Function0 task, PluginCall call, int selector) {
        this.selector = selector;
        this.task = task;
        this.call = call;
    }

    @Override
    public final void run() {
        // Selector 0 goes to the folder plugin. Every other value passes the same task and call to
        // NativeSharePlugin.settle.
        switch (this.selector) {
            case 0:
                KnowledgeVaultFolderPlugin.settle(this.task, this.call);
                break;
            default:
                NativeSharePlugin.settle(this.task, this.call);
        }
    }
}
