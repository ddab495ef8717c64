/*
 * Lists the five focus modes a widget can be built with, in a fixed order. getEntries returns an
 * EnumEntries list that is built once from values().
 */
package com.bridarex.app.widgets;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WidgetFocusMode {
    TODAY,
    TASKS,
    CALENDAR,
    SHOPPING,
    HABITS;

    private static final EnumEntries<WidgetFocusMode> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<WidgetFocusMode> getEntries() {
        return ENTRIES;
    }
}
