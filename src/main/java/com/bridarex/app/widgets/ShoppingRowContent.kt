/*
 * Lays out one shopping row: a check box whose tap runs CompleteShoppingAction with parameters
 * built from the item, a gap, and a column with the item's title and meta text.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.CheckBox
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width

@Composable
internal fun RowScope.ShoppingRowContent(
	item: WidgetShoppingItem,
	meta: String?,
	widget: BaseBridaRexWidget,
	strings: WidgetStrings,
) {
	// Drawn unchecked on every render; ticking it only fires the callback.
	CheckBox(
		checked = false,
		onCheckedChange = actionRunCallback<CompleteShoppingAction>(
			CompleteShoppingAction.params(item),
		),
	)
	Spacer(GlanceModifier.width(6.dp))
	Column(
		modifier = GlanceModifier,
	) {
		ShoppingRowTextContent(
			item,
			meta,
			widget,
			strings,
		)
	}
}
