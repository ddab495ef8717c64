/*
 * Builds a header row with the title and subtitle column first, followed by an optional plus
 * button.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope

internal class FocusedHeaderRow(
    private val plusPath: String?,
    private val widget: BaseBridaRexWidget,
    private val tint: Int,
    private val title: String,
    private val subtitle: String,
) {
    @Composable
    fun invoke(scope: RowScope) {
        Column(
            modifier = GlanceModifier,
            content = { FocusedHeaderColumn(title, subtitle, widget).invoke(this) },
        )
        // Without a plus path no button is drawn; tint only affects this button.
        if (plusPath != null) widget.PlusButton(plusPath, tint)
    }

}
