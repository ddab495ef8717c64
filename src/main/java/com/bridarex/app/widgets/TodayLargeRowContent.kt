/*
 * Fills a row with the large header, wrapped in a Box, followed by a plus button given
 * "quick-capture" and WidgetContract.COLOR_VIOLET.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope

@Composable
internal fun RowScope.TodayLargeRowContent(
	widget: BaseBridaRexWidget,
	snapshot: WidgetSnapshot,
	strings: WidgetStrings,
) {
	Box(
		modifier = GlanceModifier,
	) {
		TodayLargeHeaderContent(
			widget,
			snapshot,
			strings,
		)
	}
	widget.PlusButton("quick-capture", WidgetContract.COLOR_VIOLET)
}
