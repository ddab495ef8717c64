/*
 * Shows a two-line notice: a bold teal not-current heading, then a hint to open the app in the
 * widget's label style; its layout and heading color match NoDataColumnContent.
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
internal fun ColumnScope.StaleColumnContent(
	strings: WidgetStrings,
	widget: BaseBridaRexWidget,
) {
	Text(
		text = strings.text(R.string.widget_not_current),
		style = TextStyle(
			color = ColorProvider(Color(0xFF2F6F6D.toInt())),
			fontWeight = FontWeight.Bold,
		),
	)
	Text(
		text = strings.text(R.string.widget_open_in_bridarex),
		style = widget.labelStyle(),
	)
}
