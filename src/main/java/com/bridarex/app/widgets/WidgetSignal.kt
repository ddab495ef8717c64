/*
 * Holds the widget's current signal; WidgetSnapshotJson writes its three strings as a nested
 * object, or JSON null when there is none.
 */
package com.bridarex.app.widgets

data class WidgetSignal(
    val kind: String,
    val title: String,
    val route: String,
)
