package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope

/**
 * Content of the medium header row: the header slot in a Box, then the plus button after it.
 */
internal class TodayMediumRowContent(
    private val widget: BaseBridaRexWidget,
    private val snapshot: WidgetSnapshot,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke(
        rowScope: RowScope,
    ) {
        Box(
            GlanceModifier,
            content = {
                TodayMediumHeaderSlot(
                    widget,
                    snapshot,
                    strings,
                ).invoke()
            },
        )
        // The same -8626950 is passed with the today's-tasks heading, so changing only one of them
        // makes the two differ.
        widget.PlusButton(
            "quick-capture",
            -8626950,
        )
    }

}
