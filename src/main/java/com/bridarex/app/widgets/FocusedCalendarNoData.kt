/*
 * Delegates entirely to the widget's shared NoData state, passing along WidgetStrings.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable

internal class FocusedCalendarNoData(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke() =
        widget.NoData(strings)

}
