/*
 * Orders the three size classes from small to large, visible only within this package. getEntries
 * returns a list built once from values().
 */
package com.bridarex.app.widgets;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum WidgetSizeBucket {
    SMALL,
    MEDIUM,
    LARGE;

    private static final EnumEntries<WidgetSizeBucket> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<WidgetSizeBucket> getEntries() {
        return ENTRIES;
    }
}
