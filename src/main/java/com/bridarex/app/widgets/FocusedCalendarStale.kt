/*
 * Delegates entirely to the widget's shared Stale state, passing along WidgetStrings.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable

internal class FocusedCalendarStale(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke() =
        widget.Stale(strings)

}
