/*
 * Renders a small highlight block: a bold kicker, a 2 dp gap, and a bold title of up to two lines
 * in titleColor.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Composable
internal fun ColumnScope.SmallHighlightColumnContent(
	kicker: String,
	titleColor: Int,
	title: String,
) {
	// With titleColor 0xFFC7333D.toInt() both lines are red; any other value, even a near shade,
	// gives the muted kicker because the test is exact Int equality.
	Text(
		text = kicker,
		style = TextStyle(
			// The kicker takes the red only when the title is red; otherwise it stays muted.
			color = ColorProvider(
				Color(
					if (titleColor != 0xFFC7333D.toInt()) 0xFF5B6570.toInt() else 0xFFC7333D.toInt(),
				),
			),
			fontWeight = FontWeight.Bold,
		),
	)
	Spacer(GlanceModifier.height(2.dp))
	Text(
		text = title,
		style = TextStyle(
			color = ColorProvider(Color(titleColor)),
			fontWeight = FontWeight.Bold,
		),
		maxLines = 2,
	)
}
