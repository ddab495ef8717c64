/*
 * Draws the today's-tasks card body for the large Today layout: a heading in COLOR_VIOLET, then
 * one TaskRow per task, using TaskRow's two-argument form.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import com.bridarex.app.R

internal class TodayLargeTasksSection(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
    private val today: List<WidgetTask>,
) {
    @Composable
    fun invoke() {
        widget.SectionHeader(
            strings.text(R.string.widget_tasks_today_heading),
            WidgetContract.COLOR_VIOLET,
        )
        today.forEachIndexed { index, task ->
            if (index > 0) {
                // Gaps go only between rows, so the up to 4 tasks the large layout allows get at
                // most 3 spacers.
                Spacer(GlanceModifier.height(6.dp))
            }
            widget.TaskRow(task, strings)
        }
    }

}
