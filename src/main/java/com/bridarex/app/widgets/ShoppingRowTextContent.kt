/*
 * Renders a shopping item's text: its title on one line, or a default label when the title is
 * blank, then a one-line meta only if meta is non-null.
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
internal fun ColumnScope.ShoppingRowTextContent(
	item: WidgetShoppingItem,
	meta: String?,
	widget: BaseBridaRexWidget,
	strings: WidgetStrings,
) {
	val title = item.title
	Text(
		text = if (title.isBlank()) strings.text(R.string.widget_default_item) else title,
		style = TextStyle(
			color = ColorProvider(Color(0xFF1F2933.toInt())),
			fontWeight = FontWeight.Medium,
		),
		maxLines = 1,
	)
	// An empty but non-null meta still adds a line.
	if (meta != null) {
		Text(
			text = meta,
			style = widget.labelStyle(),
			maxLines = 1,
		)
	}
}
