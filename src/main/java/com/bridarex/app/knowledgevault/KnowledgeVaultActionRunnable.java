package com.bridarex.app.knowledgevault;

import com.bridarex.app.share.NativeSharePlugin;
import com.getcapacitor.JSObject;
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
        // Selector 0 goes to the folder plugin. Every other value settles the same task and call the
        // way NativeSharePlugin's onIo does.
        switch (this.selector) {
            case 0:
                KnowledgeVaultFolderPlugin.settle(this.task, this.call);
                break;
            default:
                try {
                    Object result = this.task.invoke();
                    if (result != null) this.call.resolve((JSObject) result); else this.call.resolve();
                } catch (Throwable error) {
                    this.call.reject(error instanceof NativeSharePlugin.ShareException
                        ? ((NativeSharePlugin.ShareException) error).getCode() : "native_share_failed");
                }
        }
    }
}
