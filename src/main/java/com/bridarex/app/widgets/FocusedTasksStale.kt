/*
 * Like the calendar variant, renders the widget's shared Stale state with WidgetStrings.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable

internal class FocusedTasksStale(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke() =
        widget.Stale(strings)

}
