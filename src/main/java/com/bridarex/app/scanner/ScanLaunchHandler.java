/*
 * Puts two unrelated callbacks behind one invoke(Object). Variant 0 passes the incoming
 * IntentSender, with the stored plugin and l_2 argument, to
 * DocumentScannerPlugin.launchScanIntent. Any other variant treats the receiver as a d_2 and calls
 * removeCallbacks on its l field for the stored k_2. It then returns i.a.
 */
package com.bridarex.app.scanner;

import android.content.IntentSender;

import androidx.activity.k_2;

import g.l_2;

import q8.i;

import r9.d_2;

public final class ScanLaunchHandler implements f9.c_2 {
    // 0 launches the scanner intent; any other value removes a pending callback.
    public final int variant;
    /**
     * Its type depends on the variant, so a receiver built for one branch throws
     * ClassCastException if the variant selects the other.
     */
    public final Object receiver;
    public final Object argument;

    public ScanLaunchHandler(int variant, Object receiver, Object argument) {
        this.variant = variant;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (variant) {
            case 0:
                return DocumentScannerPlugin.launchScanIntent((DocumentScannerPlugin) this.receiver, (l_2) this.argument, (IntentSender) arg);
            default:
                {
                    d_2 dispatcher = (d_2) this.receiver;
                    k_2 callback = (k_2) this.argument;
                    // The incoming Throwable is cast here; the branch then only removes the stored
                    // callback.
                    Throwable e = (Throwable) arg;
                    dispatcher.l.removeCallbacks(callback);
                    return i.a;
                }
        }
    }
}
