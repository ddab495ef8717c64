/*
 * Draws a section header row: a small dot in the given tint, a 6 dp gap, and the title in bold
 * dark text.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Composable
internal fun RowScope.SectionHeaderRowContent(
	tint: Int,
	title: String,
) {
	// An 8 dp square with a 4 dp corner radius (half its side) renders as a circle.
	Box(
		modifier = GlanceModifier
			.size(8.dp)
			.background(ColorProvider(Color(tint)))
			.cornerRadius(4.dp),
	) {}
	Spacer(GlanceModifier.width(6.dp))
	Text(
		text = title,
		style = TextStyle(
			color = ColorProvider(Color(0xFF1F2933.toInt())),
			fontWeight = FontWeight.Bold,
		),
	)
}
