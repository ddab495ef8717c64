/*
 * Lays out a single event inside a row from left to right: a rounded pill holding the time text, a
 * small colour dot, and the event title. Fixed spacers of 8 dp and 6 dp separate the three parts.
 * The time itself comes from EventTimeText, which handles both all-day events and a missing time.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.bridarex.app.R

internal class EventRowContent(
    private val event: WidgetEvent,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke(scope: RowScope) {
        val timeBg = Color(0x1F2F6F6D)
        // The pill centres the time text and pads it 7 dp sideways and 3 dp vertically inside an 8
        // dp corner radius.
        Box(
            modifier = GlanceModifier
                .background(ColorProvider(timeBg))
                .cornerRadius(8.dp)
                .padding(horizontal = 7.dp, vertical = 3.dp),
            contentAlignment = Alignment.Center,
            content = { EventTimeText(event, strings).invoke() },
        )
        Spacer(GlanceModifier.width(8.dp))
        // Colour dot, falling back to the accent colour when the event has none
        Box(
            modifier = GlanceModifier
                .size(7.dp)
                .background(ColorProvider(Color(event.color ?: 0xFF2F6F6D.toInt())))
                .cornerRadius(4.dp),
        ) {}
        Spacer(GlanceModifier.width(6.dp))
        // A blank title such as "" or "   " is replaced by the default-event string, and the text
        // is clipped to one line.
        Text(
            text = event.title.ifBlank { strings.text(R.string.widget_default_event) },
            modifier = GlanceModifier,
            style = TextStyle(
                color = ColorProvider(Color(0xFF1F2933.toInt())),
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
    }

}
