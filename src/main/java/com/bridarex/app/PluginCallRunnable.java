/*
 * Packages one of three deferred calls as a Runnable, so a call and its captured arguments can be
 * posted and run later. Each constructor sets branch and stores its receiver and arguments in
 * shared untyped fields. run() switches on branch, casts those fields back to the types that
 * constructor took, and passes them to a static method. All fields are final, so an instance
 * always performs the same call.
 */
package com.bridarex.app;

import com.bridarex.app.biometric.BiometricAuthPlugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.plugin.SystemBars;

import g.l_2;

public final class PluginCallRunnable implements Runnable {
    // Selects which deferred call run() performs; set by the constructor used.
    public final int branch;
    /**
     * The runtime type depends on branch, so the casts in run() hold only for the constructor that
     * set it.
     */
    public final Object target;
    public final boolean flag;
    public final Object arg;

    public PluginCallRunnable(MainActivity.FeedbackShakePlugin target, boolean flag, PluginCall arg) {
        this.branch = 0;
        this.target = target;
        this.flag = flag;
        this.arg = arg;
    }

    public PluginCallRunnable(boolean flag, l_2 target, PluginCall arg) {
        this.branch = 1;
        this.flag = flag;
        this.target = target;
        this.arg = arg;
    }

    public PluginCallRunnable(SystemBars target, String arg, boolean flag) {
        this.branch = 2;
        this.target = target;
        this.arg = arg;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Only 0, 1 and 2 are ever set. The default path is therefore reached only through the
        // SystemBars constructor, which stores a String in arg instead of a PluginCall.
        switch (branch) {
            case 0: {
                MainActivity.FeedbackShakePlugin target = (MainActivity.FeedbackShakePlugin) this.target;
                PluginCall arg = (PluginCall) this.arg;
                MainActivity.FeedbackShakePlugin.applyEnabled(target, flag, arg);
                break;
            }
            case 1: {
                l_2 target = (l_2) this.target;
                PluginCall arg = (PluginCall) this.arg;
                BiometricAuthPlugin.runPrivacyScreen(flag, target, arg);
                break;
            }
            default: {
                SystemBars.c((SystemBars) this.target, (String) this.arg, flag);
                break;
            }
        }
    }
}
