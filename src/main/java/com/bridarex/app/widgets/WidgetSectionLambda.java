/*
 * Captures a snapshot, strings and flags for one of four BaseBridaRexWidget section functions,
 * called later through the two-argument f9.e_2. Variants 0, 1 and 2 select the first, second and
 * third section content. Any other variant uses fallbackSectionContent. The snapshot and strings
 * are already typed, so only the composer and changed arguments are cast on each call.
 */
package com.bridarex.app.widgets;

import s.k_2;

public final class WidgetSectionLambda implements f9.e_2 {
    // Selects which widget section function is called.
    public final int variant;
    public final BaseBridaRexWidget widget;
    public final WidgetSnapshot snapshot;
    public final WidgetStrings strings;
    public final int changedFlags;

    public WidgetSectionLambda(BaseBridaRexWidget widget, WidgetSnapshot snapshot, WidgetStrings strings, int changedFlags, int variant) {
        this.variant = variant;
        this.widget = widget;
        this.snapshot = snapshot;
        this.strings = strings;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (variant) {
            case 0:
                {
                    k_2 composer = (k_2) composerArg;
                    // Unboxing throws NullPointerException for a null changed value and
                    // ClassCastException for a non-Integer.
                    int intValue = (Integer) changedArg;
                    return BaseBridaRexWidget.firstSectionContent(widget, snapshot, strings, this.changedFlags, composer, intValue);
                }
            case 1:
                {
                    k_2 composer = (k_2) composerArg;
                    int intValue = (Integer) changedArg;
                    return BaseBridaRexWidget.secondSectionContent(widget, snapshot, strings, this.changedFlags, composer, intValue);
                }
            case 2:
                {
                    k_2 composer = (k_2) composerArg;
                    int intValue = (Integer) changedArg;
                    return BaseBridaRexWidget.thirdSectionContent(widget, snapshot, strings, this.changedFlags, composer, intValue);
                }
            // Catches every other variant, including negatives; for example, variant 9 renders
            // fallbackSectionContent.
            default:
                {
                    k_2 composer = (k_2) composerArg;
                    int intValue = (Integer) changedArg;
                    return BaseBridaRexWidget.fallbackSectionContent(widget, snapshot, strings, this.changedFlags, composer, intValue);
                }
        }
    }
}
