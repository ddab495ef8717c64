/*
 * Draws one agenda day's header inside a row: a bold single-line date label, coloured differently
 * when the day is today, followed by an optional week label in the widget's shared label style.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class AgendaDayHeaderRow(
    private val strings: WidgetStrings,
    private val day: WidgetAgendaDay,
    private val weekLabel: String?,
    private val widget: BaseBridaRexWidget,
) {
    @Composable
    fun invoke(scope: RowScope) {
        val dateLabel = strings.agendaDayLabel(day.dateKey, day.isToday)
        // Today uses the same colour as the accent text in the other widget rows, and every other
        // day uses the title colour of the event and header text.
        val labelColor =
            if (day.isToday) Color(0xFF2F6F6D.toInt())
            else Color(0xFF1F2933.toInt())
        Text(
            text = dateLabel,
            modifier = GlanceModifier,
            style = TextStyle(
                color = ColorProvider(labelColor),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        // A null, empty or whitespace-only label such as "  " draws nothing.
        if (weekLabel != null && !weekLabel.isBlank()) {
            Text(weekLabel, style = widget.labelStyle(), maxLines = 1)
        }
    }
}
