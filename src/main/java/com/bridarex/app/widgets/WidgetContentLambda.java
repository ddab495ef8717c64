/*
 * Captures the arguments for one of three BaseBridaRexWidget content functions so they can be
 * called later through the two-argument f9.e_2. The three untyped slots are cast according to the
 * variant. Variants 0 and 1 read a WidgetSnapshot, a WidgetSizeBucket and WidgetStrings for
 * firstSnapshotContent or secondSnapshotContent. Any other variant reads a WidgetHabit and two
 * strings for habitRowContent. Every call also gets the captured changedFlags, plus the composer
 * and the unboxed changed value given to invoke.
 */
package com.bridarex.app.widgets;

import s.k_2;

public final class WidgetContentLambda implements f9.e_2 {
    // Selects which widget content function is called.
    public final int variant;
    public final BaseBridaRexWidget widget;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    /**
     * Fixed at construction and passed separately from the per-call changed value that invoke
     * receives.
     */
    public final int changedFlags;

    public WidgetContentLambda(BaseBridaRexWidget widget, Object primary, Object secondary, Object tertiary, int changedFlags, int variant) {
        this.variant = variant;
        this.widget = widget;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (variant) {
            case 0:
                {
                    WidgetSnapshot snapshot = (WidgetSnapshot) this.primary;
                    WidgetSizeBucket sizeBucket = (WidgetSizeBucket) this.secondary;
                    WidgetStrings strings = (WidgetStrings) this.tertiary;
                    k_2 composer = (k_2) composerArg;
                    // A null or non-Integer changed argument throws here, before any content
                    // function runs.
                    int intValue = (Integer) changedArg;
                    return BaseBridaRexWidget.firstSnapshotContent(widget, snapshot, sizeBucket, strings, changedFlags, composer, intValue);
                }
            case 1:
                {
                    WidgetSnapshot snapshot = (WidgetSnapshot) this.primary;
                    WidgetSizeBucket sizeBucket = (WidgetSizeBucket) this.secondary;
                    WidgetStrings strings = (WidgetStrings) this.tertiary;
                    k_2 composer = (k_2) composerArg;
                    int intValue = (Integer) changedArg;
                    return BaseBridaRexWidget.secondSnapshotContent(widget, snapshot, sizeBucket, strings, changedFlags, composer, intValue);
                }
            // Any variant outside 0 and 1, such as 5 or -1, lands here. The slots must then hold a
            // WidgetHabit and two Strings, or non-null values of other types throw
            // ClassCastException.
            default:
                {
                    WidgetHabit habit = (WidgetHabit) this.primary;
                    String firstText = (String) this.secondary;
                    String secondText = (String) this.tertiary;
                    k_2 composer = (k_2) composerArg;
                    int intValue = (Integer) changedArg;
                    return BaseBridaRexWidget.habitRowContent(widget, habit, firstText, secondText, changedFlags, composer, intValue);
                }
        }
    }
}
