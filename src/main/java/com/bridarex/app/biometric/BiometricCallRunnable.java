/*
 * Wraps one of two deferred calls as a Runnable, so they can be posted and run later with their
 * arguments captured. Branch 0 calls BiometricAuthPlugin.runAuthenticatePrompt with the plugin, an
 * l_2, a PluginCall and two strings. Branch 1 calls MessageHandler.b with a handler and four
 * strings. Both constructors share the untyped first and second fields, which hold an l_2 and a
 * PluginCall in one case and Strings in the other.
 */
package com.bridarex.app.biometric;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import g.l_2;

public final class BiometricCallRunnable implements Runnable {
    // Selects which deferred call run() performs; set by the constructor used.
    public final int branch;
    public final Object target;
    public final Object first;
    public final Object second;
    public final String tag;
    public final String detail;

    public BiometricCallRunnable(
        BiometricAuthPlugin target,
        l_2 first,
        PluginCall second,
        String tag,
        String detail
    ) {
        this.branch = 0;
        this.target = target;
        this.first = first;
        this.second = second;
        this.tag = tag;
        this.detail = detail;
    }

    public BiometricCallRunnable(
        MessageHandler target,
        String tag,
        String detail,
        String first,
        String second
    ) {
        this.branch = 1;
        this.target = target;
        this.tag = tag;
        this.detail = detail;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Only 0 and 1 are ever set. Any value other than 0 falls to default, whose casts assume
        // the MessageHandler constructor.
        switch (branch) {
            case 0: {
                BiometricAuthPlugin target = (BiometricAuthPlugin) this.target;
                l_2 first = (l_2) this.first;
                PluginCall second = (PluginCall) this.second;
                BiometricAuthPlugin.runAuthenticatePrompt(target, first, second, tag, detail);
                break;
            }
            default: {
                MessageHandler target = (MessageHandler) this.target;
                String first = (String) this.first;
                String second = (String) this.second;
                MessageHandler.b(target, tag, detail, first, second);
                break;
            }
        }
    }
}
