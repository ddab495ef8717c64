/*
 * Wraps a widget with a snapshot and its strings, so a single composable call renders that
 * widget's body with them.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable

internal class ProvideGlanceBody(
    private val widget: BaseBridaRexWidget,
    private val snapshot: WidgetSnapshot,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke() {
        widget.WidgetBody(snapshot, strings)
    }

}
