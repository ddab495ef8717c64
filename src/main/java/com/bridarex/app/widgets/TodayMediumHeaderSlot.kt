/*
 * Renders the widget's shared Header for the snapshot, passing false as its second argument, to
 * fill the medium layout's header slot.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable

internal class TodayMediumHeaderSlot(
    private val widget: BaseBridaRexWidget,
    private val snapshot: WidgetSnapshot,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke() {
        widget.Header(
            snapshot,
            false,
            strings,
        )
    }

}
