/*
 * Holds one agenda day for the widgets: its key, labels, today flag and events.
 */
package com.bridarex.app.widgets

data class WidgetAgendaDay(
    val dateKey: String,
    val label: String,
    val weekLabel: String,
    val isToday: Boolean,
    val events: List<WidgetEvent>,
)
