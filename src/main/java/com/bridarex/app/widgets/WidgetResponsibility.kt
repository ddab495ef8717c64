package com.bridarex.app.widgets

/**
 * A responsibility row shown in the responsibilities widget.
 *
 * @param priority "act", "plan" or another value, which picks the row's dot color.
 */
data class WidgetResponsibility(
    val responsibilityId: String,
    val title: String,
    val category: String,
    val priority: String
)
