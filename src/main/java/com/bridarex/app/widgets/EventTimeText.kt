/*
 * Renders the time label inside an event's pill as bold, single-line text in the accent colour.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.bridarex.app.R

internal class EventTimeText(
    private val event: WidgetEvent,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke() {
        // All-day events show the all-day string whatever time holds; otherwise a null time falls
        // back to a dash.
        val text = if (event.isAllDay) strings.text(R.string.widget_all_day) else event.time ?: "—"
        Text(
            text = text,
            style = TextStyle(
                color = ColorProvider(Color(0xFF2F6F6D.toInt())),
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }

}
