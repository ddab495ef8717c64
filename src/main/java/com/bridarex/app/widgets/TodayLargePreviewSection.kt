/*
 * Draws the tomorrow-preview card body for the large Today layout: a heading in
 * COLOR_TEXT_SECONDARY, then one TaskRow per task with 6dp gaps between rows.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import com.bridarex.app.R

internal class TodayLargePreviewSection(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
    private val preview: List<WidgetTask>,
) {
    @Composable
    fun invoke() {
        widget.SectionHeader(
            strings.text(R.string.widget_tomorrow_preview_heading),
            WidgetContract.COLOR_TEXT_SECONDARY,
        )
        preview.forEachIndexed { index, task ->
            if (index > 0) {
                Spacer(GlanceModifier.height(6.dp))
            }
            // Unlike the today's-tasks card, rows here pass false as TaskRow's third argument.
            widget.TaskRow(task, strings, false)
        }
    }

}
