/*
 * Renders the widget's shared EmptyCopy state, filled with the no-upcoming-events string from
 * WidgetStrings.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import com.bridarex.app.R

internal class FocusedCalendarEmpty(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke() =
        widget.EmptyCopy(strings.text(R.string.widget_no_upcoming_events))

}
