/*
 * Fills a column with the all-done message: a bold headline in the accent colour, then a secondary
 * line in the widget's shared label style. Both texts come from string resources through
 * WidgetStrings.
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

internal class AllDoneColumn(
    private val strings: WidgetStrings,
    private val widget: BaseBridaRexWidget,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Text(
            text = strings.text(R.string.widget_all_done),
            style = TextStyle(
                color = ColorProvider(Color(0xFF2F6F6D.toInt())),
                fontWeight = FontWeight.Bold,
            ),
        )
        // Unlike the row texts, neither line here sets maxLines.
        Text(
            text = strings.text(R.string.widget_fair_day),
            style = widget.labelStyle(),
        )
    }

}
