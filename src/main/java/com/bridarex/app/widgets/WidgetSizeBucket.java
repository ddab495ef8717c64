package com.bridarex.app.widgets;

import a6.ng;

import y8.a_2;

enum WidgetSizeBucket {
    SMALL,
    MEDIUM,
    LARGE;

    /**
     * Built once from values(), so reordering the constants changes both ordinals and entry order.
     */
    private static final a_2 $ENTRIES = ng.a(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
