/*
 * Stacks a header title over its subtitle: the title bold in the title colour, the subtitle in the
 * widget's shared label style. Neither line limits maxLines, so long text can wrap.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class FocusedHeaderColumn(
    private val title: String,
    private val subtitle: String,
    private val widget: BaseBridaRexWidget,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Text(
            text = title,
            style = TextStyle(
                color = ColorProvider(Color(0xFF1F2933.toInt())),
                fontWeight = FontWeight.Bold,
            ),
        )
        Text(
            text = subtitle,
            style = widget.labelStyle(),
        )
    }

}
