/*
 * Holds a selector and three untyped argument slots and, when run, casts them and forwards to one
 * KnowledgeVaultFolderPlugin method. Selectors 0, 1 and 2 each map to their own call, and any
 * other value goes to launchFolderPicker.
 */
package com.bridarex.app.knowledgevault;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.PluginCall;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

// Runs one of the plugin's deferred callbacks, chosen by selector, with up to three arguments.
public final class KnowledgeVaultArgsRunnable implements Runnable {

    public final int selector;
    /**
     * What each slot holds depends on the selector. For 0, first is a Uri, second the plugin and
     * third a PendingPicker.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Fixes selector 3, which reaches the default branch and calls launchFolderPicker.
     */
    public KnowledgeVaultArgsRunnable(ActivityResultLauncher first, KnowledgeVaultFolderPlugin second, PluginCall third) {
        selector = 3;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Second comes before first in the parameter list, so positional order does not follow the
     * field names.
     */
    public KnowledgeVaultArgsRunnable(Object second, Object first, Object third, int selector) {
        this.selector = selector;
        this.second = second;
        this.first = first;
        this.third = third;
    }

    @Override
    public final void run() {
        // If a slot's type does not match what the selector expects, run throws
        // ClassCastException.
        switch (this.selector) {
            case 0:
                ((KnowledgeVaultFolderPlugin) second).finishFolderPick((Uri) this.first, (KnowledgeVaultFolderPlugin.PendingPicker) this.third);
                return;
            case 1:
                // Case 1 calls a static method, so second holds the activity here rather than the
                // plugin.
                KnowledgeVaultFolderPlugin.startDocumentActivity((AppCompatActivity) second, (Intent) this.first, (PluginCall) this.third);
                break;
            case 2:
                ((KnowledgeVaultFolderPlugin) second).startFolderPickerActivity((AppCompatActivity) this.first, (Intent) this.third);
                break;
            default:
                ((KnowledgeVaultFolderPlugin) second).launchFolderPicker((ActivityResultLauncher) this.first, (PluginCall) this.third);
        }
    }
}
