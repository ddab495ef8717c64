/*
 * Forwards its arguments to the widget's Header, always passing compact = false.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable

@Composable
internal fun TodayLargeHeaderContent(
	widget: BaseBridaRexWidget,
	snapshot: WidgetSnapshot,
	strings: WidgetStrings,
) {
	widget.Header(
		snapshot = snapshot,
		compact = false,
		strings = strings,
	)
}
