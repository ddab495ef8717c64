/*
 * Fills the medium layout's header row: a Box with a plain GlanceModifier wraps the header slot,
 * and a plus button follows with the string "quick-capture" and COLOR_VIOLET. The RowScope
 * argument comes from the header Row built in TodayMediumContent.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope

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
        // The plus button shares COLOR_VIOLET with the today's-tasks heading.
        widget.PlusButton(
            "quick-capture",
            WidgetContract.COLOR_VIOLET,
        )
    }

}
