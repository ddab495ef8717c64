/*
 * Renders a column's header text: a bold teal heading, a status line chosen from the snapshot,
 * and, outside compact mode, a red overdue count. All text comes from WidgetStrings, and the
 * status line uses the widget's label style and staleness check.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.bridarex.app.R

@Composable
internal fun ColumnScope.HeaderColumnContent(
	strings: WidgetStrings,
	snapshot: WidgetSnapshot,
	widget: BaseBridaRexWidget,
	compact: Boolean,
) {
	Text(
		text = strings.text(R.string.widget_today),
		style = TextStyle(
			color = ColorProvider(Color(0xFF2F6F6D.toInt())),
			fontWeight = FontWeight.Bold,
		),
	)
	Text(
		text = when {
			// Checks run top to bottom, so a snapshot without payload reads as not synchronized
			// even if it would also count as stale.
			!snapshot.hasPayload -> strings.text(R.string.widget_not_synchronized)
			widget.isSnapshotStale(snapshot) -> strings.text(R.string.widget_snapshot_outdated)
			// With todayDoneCount 2 and todayTotalCount 5, both numbers go into widget_done_count;
			// a total of zero falls through to the open count.
			snapshot.todayTotalCount > 0 -> strings.text(
				R.string.widget_done_count,
				snapshot.todayDoneCount,
				snapshot.todayTotalCount,
			)
			else -> strings.text(R.string.widget_open_count, snapshot.todayOpenCount)
		},
		style = widget.labelStyle(),
	)
	if (!compact && snapshot.overdueCount > 0) {
		Text(
			text = strings.text(R.string.widget_overdue_count, snapshot.overdueCount),
			style = TextStyle(
				color = ColorProvider(Color(0xFFC7333D.toInt())),
				fontWeight = FontWeight.Medium,
			),
		)
	}
}
