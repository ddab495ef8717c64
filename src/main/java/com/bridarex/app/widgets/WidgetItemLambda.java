/*
 * Captures the arguments for one of three BaseBridaRexWidget item functions, to be called later
 * through the two-argument f9.e_2. Variant 0 casts its slots to a WidgetShoppingItem and
 * WidgetStrings for shoppingItemContent. Variant 1 casts them to a WidgetAgendaDay and
 * WidgetStrings for agendaDayContent. Any other variant takes a GlanceModifier and a nested f9.e_2
 * for wrappedContent. Each call also passes the captured changedFlags, the composer and the
 * unboxed changed value.
 */
package com.bridarex.app.widgets;

import androidx.glance.GlanceModifier;

import s.k_2;

public final class WidgetItemLambda implements f9.e_2 {
    // Selects which widget item function is called.
    public final int variant;
    public final BaseBridaRexWidget widget;
    public final Object primary;
    public final Object secondary;
    /**
     * Captured once and reused on every invoke, unlike the changed value supplied per call.
     */
    public final int changedFlags;

    public WidgetItemLambda(BaseBridaRexWidget widget, Object primary, Object secondary, int changedFlags, int variant) {
        this.variant = variant;
        this.widget = widget;
        this.primary = primary;
        this.secondary = secondary;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (variant) {
            case 0:
                {
                    WidgetShoppingItem item = (WidgetShoppingItem) this.primary;
                    WidgetStrings strings = (WidgetStrings) this.secondary;
                    k_2 composer = (k_2) composerArg;
                    int intValue = (Integer) changedArg;
                    return BaseBridaRexWidget.shoppingItemContent(widget, item, strings, changedFlags, composer, intValue);
                }
            case 1:
                {
                    WidgetAgendaDay day = (WidgetAgendaDay) this.primary;
                    WidgetStrings strings = (WidgetStrings) this.secondary;
                    k_2 composer = (k_2) composerArg;
                    int intValue = (Integer) changedArg;
                    return BaseBridaRexWidget.agendaDayContent(widget, day, strings, changedFlags, composer, intValue);
                }
            // Every variant other than 0 and 1 comes here, and the nested content lambda is handed
            // over as is, so any of these lambdas can wrap another.
            default:
                {
                    GlanceModifier modifier = (GlanceModifier) this.primary;
                    f9.e_2 content = (f9.e_2) this.secondary;
                    k_2 composer = (k_2) composerArg;
                    int intValue = (Integer) changedArg;
                    return BaseBridaRexWidget.wrappedContent(widget, modifier, content, changedFlags, composer, intValue);
                }
        }
    }
}
