/*
 * Draws the events card body for the large Today layout: a heading in COLOR_PETROL, then one
 * EventRow per event, each given the snapshot's dateKey.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import com.bridarex.app.R

internal class TodayLargeEventsSection(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
    private val events: List<WidgetEvent>,
    private val snapshot: WidgetSnapshot,
) {
    @Composable
    fun invoke() {
        widget.SectionHeader(
            strings.text(R.string.widget_events_today_heading),
            WidgetContract.COLOR_PETROL,
        )
        events.forEachIndexed { index, event ->
            if (index > 0) {
                // Spacers go only between rows, so 3 events get 2 gaps of 6dp.
                Spacer(GlanceModifier.height(6.dp))
            }
            widget.EventRow(event, snapshot.dateKey, strings)
        }
    }

}
