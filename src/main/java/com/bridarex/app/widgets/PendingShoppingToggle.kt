/*
 * Holds one queued checked-state change for an item on a board, and converts lists of them to and
 * from a JSON array string. listToJson serializes each toggle with toJson, and listFromJson
 * rebuilds the toggles using the same key names.
 */
package com.bridarex.app.widgets

import org.json.JSONArray
import org.json.JSONObject

data class PendingShoppingToggle(
    val id: String,
    val boardId: String,
    val sourceType: String,
    val boardItemId: String?,
    val listItemId: String?,
    val shoppingItemId: String?,
    val checked: Boolean,
    val queuedAt: String
) {
    // Null item ids leave their keys out of the object.
    fun toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("boardId", boardId)
            .put("sourceType", sourceType)
            .put("boardItemId", boardItemId)
            .put("listItemId", listItemId)
            .put("shoppingItemId", shoppingItemId)
            .put("checked", checked)
            .put("queuedAt", queuedAt)
    }

    companion object {
        fun listFromJson(json: String?): List<PendingShoppingToggle> {
            // Null or blank input gives an empty list.
            if (json.isNullOrBlank()) return emptyList()
            return try {
                val array = JSONArray(json)
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    PendingShoppingToggle(
                        id = item.optString("id", ""),
                        boardId = item.optString("boardId", ""),
                        sourceType = item.optString("sourceType", ""),
                        boardItemId = item.optNullableString("boardItemId"),
                        listItemId = item.optNullableString("listItemId"),
                        shoppingItemId = item.optNullableString("shoppingItemId"),
                        checked = item.optBoolean("checked", true),
                        queuedAt = item.optString("queuedAt", "")
                    )
                }
            } catch (_: Exception) {
                // Malformed text yields an empty list, so every queued toggle is lost rather than
                // partly kept.
                emptyList()
            }
        }

        fun listToJson(items: List<PendingShoppingToggle>): String {
            return JSONArray().apply {
                // Toggles keep their list order in the array.
                items.forEach { put(it.toJson()) }
            }.toString()
        }
    }
}
