/*
 * Emits a single bold plus sign as a Glance Text, through a shared lambda reached via INSTANCE.
 * The Object overload unboxes the changed flags and delegates to the typed invoke. That method may
 * return early when the two low bits equal 2 and z_2.v() is true; otherwise it draws the text with
 * the incoming composer.
 */
package com.bridarex.app.widgets;

import a6.ic;

import androidx.glance.text.FontWeight;
import androidx.glance.text.TextKt;
import androidx.glance.text.TextStyle;
import androidx.glance.unit.ColorProviderKt;

import q8.i;

import s.a0_2;
import s.k_2;
import s.w0_2;
import s.z_2;

final class ComposableSingletons$TodayWidgetKt$3 implements f9.e_2 {
    public static final ComposableSingletons$TodayWidgetKt$3 INSTANCE = new ComposableSingletons$TodayWidgetKt$3();

    public ComposableSingletons$TodayWidgetKt$3() {}

    @Override
    public Object invoke(Object composerArg, Object changedArg) {
        invoke((k_2) composerArg, ((Number) changedArg).intValue());
        return i.a;
    }

    public final void invoke(k_2 composer, int changed) {
        // Nothing changed and the composer may skip: skip this group.
        if ((changed & 3) == 2) {
            z_2 composerImpl = (z_2) composer;
            if (composerImpl.v()) {
                composerImpl.K();
                return;
            }
        }
        w0_2 composeMarker = a0_2.a;
        // The style sets only a color from ic.c and a bold weight, with null for the other fields.
        // The numeric arguments are passed unchanged to TextStyle and Text.
        TextKt.Text("+", null,
                new TextStyle(ColorProviderKt.ColorProvider_8_81llA(ic.c(4294967295L)), null,
                FontWeight.box_impl(FontWeight.Companion.getBold_WjrlUT0()), null, null, null, null, 122, null), 0, composer,
                6, 10);
    }
}
