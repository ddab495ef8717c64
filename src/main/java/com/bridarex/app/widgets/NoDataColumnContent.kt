/*
 * Shows a two-line placeholder: a bold teal no-data heading, then a hint line in the widget's
 * label style, both looked up through WidgetStrings.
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
internal fun ColumnScope.NoDataColumnContent(
	strings: WidgetStrings,
	widget: BaseBridaRexWidget,
) {
	Text(
		text = strings.text(R.string.widget_no_data),
		style = TextStyle(
			color = ColorProvider(Color(0xFF2F6F6D.toInt())),
			fontWeight = FontWeight.Bold,
		),
	)
	Text(
		text = strings.text(R.string.widget_open_bridarex_briefly),
		style = widget.labelStyle(),
	)
}
