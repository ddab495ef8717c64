/*
 * Holds a shared composable lambda, reached through INSTANCE, that draws no content. The Object
 * overload unboxes the changed flags, delegates to the typed invoke and returns i.a. The typed
 * invoke may return early through z_2.v() and K(), and otherwise only reads a0_2.a.
 */
package com.bridarex.app.widgets;

import q8.i;

import s.a0_2;
import s.k_2;
import s.w0_2;
import s.z_2;

final class ComposableSingletons$TodayWidgetKt$1 implements f9.e_2 {
    public static final ComposableSingletons$TodayWidgetKt$1 INSTANCE = new ComposableSingletons$TodayWidgetKt$1();

    public ComposableSingletons$TodayWidgetKt$1() {}

    @Override
    public Object invoke(Object composerArg, Object changedArg) {
        invoke((k_2) composerArg, ((Number) changedArg).intValue());
        return i.a;
    }

    public final void invoke(k_2 composer, int changed) {
        // Nothing changed and the composer may skip: skip this group.
        if ((changed & 3) == 2) {
            // For example, changed 6 gives 6 & 3 == 2 and reaches this check, while 5 gives 1 and
            // skips it; a composer that is not a z_2 throws here.
            z_2 composerImpl = (z_2) composer;
            if (composerImpl.v()) {
                composerImpl.K();
                return;
            }
        }
        w0_2 composeMarker = a0_2.a;
    }
}
