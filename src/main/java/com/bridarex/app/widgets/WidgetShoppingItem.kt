/*
 * Immutable record of one shopping entry for the widget; WidgetSnapshotJson writes each field
 * under its own name and leaves out null ones.
 */
package com.bridarex.app.widgets

data class WidgetShoppingItem(
    val id: String,
    val boardId: String,
    val sourceType: String,
    val boardItemId: String?,
    val listItemId: String?,
    val shoppingItemId: String?,
    val title: String,
    val detail: String?,
    val sourceLabel: String?,
    val columnTitle: String?,
)
