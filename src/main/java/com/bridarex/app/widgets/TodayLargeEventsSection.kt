package com.bridarex.app.widgets

import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.SizeMode
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import com.bridarex.app.R
import f9.e_2
import q8.i
import s.k_2
import s.z_2

/**
 * Card body for today's events in the large layout: a heading, then the given events in list
 * order. The caller sizes the list against the 8-row budget.
 */
internal class TodayLargeEventsSection(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
    private val events: List<WidgetEvent>,
    private val snapshot: WidgetSnapshot,
) : e_2<k_2, Int, i> {
    override fun invoke(
        composer: k_2,
        changed: Int,
    ): i {
        // Nothing changed and the composer may skip: reuse the previous group.
        if (changed and 3 == 2) {
            val composerImpl = composer as z_2
            if (composerImpl.v()) {
                composerImpl.K()
                return i.a
            }
        }
        widget.SectionHeader(
            strings.text(R.string.widget_events_today_heading),
            -13668499,
            composer,
            SizeMode.Responsive.`$stable` shl 6 or 0x30,
        )
        events.forEachIndexed { index, event ->
            val composerImpl = composer as z_2
            composerImpl.P(1519978595)
            // The spacer goes only before rows after the first, so n events get n-1 gaps of 6dp.
            // Three events give two gaps and nothing after the last.
            if (index > 0) {
                Spacer(GlanceModifier.height(6.dp), composer, 0, 0)
            }
            composerImpl.o(false)
            widget.EventRow(event, snapshot.dateKey, strings, null, composer, SizeMode.Responsive.`$stable` shl 12, 8)
        }
        return i.a
    }

}
