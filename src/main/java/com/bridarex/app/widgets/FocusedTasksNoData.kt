/*
 * Like the calendar variant, renders the widget's shared NoData state with WidgetStrings.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable

internal class FocusedTasksNoData(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke() =
        widget.NoData(strings)

}
