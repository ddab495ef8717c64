/*
 * Delegates entirely to the widget's shared AllDone state, passing along WidgetStrings.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable

internal class FocusedTasksAllDone(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke() =
        widget.AllDone(strings)

}
