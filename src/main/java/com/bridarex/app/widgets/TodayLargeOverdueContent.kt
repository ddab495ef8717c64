/*
 * Draws the overdue section: a header in WidgetContract.COLOR_DANGER, then one TaskRow per task,
 * in list order.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import com.bridarex.app.R

@Composable
internal fun TodayLargeOverdueContent(
	widget: BaseBridaRexWidget,
	strings: WidgetStrings,
	overdue: List<WidgetTask>,
) {
	widget.SectionHeader(strings.text(R.string.widget_overdue), WidgetContract.COLOR_DANGER)
	// Spacers go only between rows, so three tasks get two 6 dp gaps and an empty list leaves just
	// the header.
	overdue.forEachIndexed { index, task ->
		if (index > 0) {
			Spacer(GlanceModifier.height(6.dp))
		}
		widget.TaskRow(
			task = task,
			strings = strings,
		)
	}
}
