/*
 * Holds one calendar event row for a widget; time, location and color may be null.
 */
package com.bridarex.app.widgets

data class WidgetEvent(
    val id: String,
    val title: String,
    val time: String?,
    val isAllDay: Boolean,
    val location: String?,
    val color: Int?,
)
