/*
 * Serves a single CalendarWidget instance, created with the receiver, as its Glance widget;
 * getGlanceAppWidget returns that same instance on every call.
 */
package com.bridarex.app.widgets;

import androidx.glance.appwidget.GlanceAppWidget;
import androidx.glance.appwidget.GlanceAppWidgetReceiver;

public final class CalendarWidgetReceiver extends GlanceAppWidgetReceiver {
    public static final int $stable = GlanceAppWidget.$stable;
    private final GlanceAppWidget glanceAppWidget = new CalendarWidget();

    @Override
    public GlanceAppWidget getGlanceAppWidget() {
        return glanceAppWidget;
    }
}
