/*
 * Lays out one task row. An interactive row gets an unchecked check box that runs
 * CompleteTaskAction with the task's parameters; any other row gets a blank 22 dp box. The title
 * follows on one line, in red when the task is overdue.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.CheckBox
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.bridarex.app.R

@Composable
internal fun RowScope.TaskRowContent(
	interactive: Boolean,
	task: WidgetTask,
	strings: WidgetStrings,
) {
	if (interactive) {
		CheckBox(
			checked = false,
			onCheckedChange = actionRunCallback<CompleteTaskAction>(
				CompleteTaskAction.params(task),
			),
		)
		Spacer(GlanceModifier.width(6.dp))
	} else {
		// Keeps the title aligned with rows that show a check box.
		Box(
			modifier = GlanceModifier.width(22.dp),
		) {}
	}
	val title = task.title
	// A blank title, such as whitespace only, falls back to the default task string; overdue tasks
	// use the same red as the header's overdue count.
	Text(
		text = if (title.isBlank()) strings.text(R.string.widget_default_task) else title,
		modifier = GlanceModifier,
		style = TextStyle(
			color = ColorProvider(
				Color(if (task.isOverdue) 0xFFC7333D.toInt() else 0xFF1F2933.toInt()),
			),
			fontWeight = FontWeight.Medium,
		),
		maxLines = 1,
	)
}
