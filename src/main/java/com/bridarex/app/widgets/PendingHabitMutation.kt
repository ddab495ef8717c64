/*
 * Holds one queued change to a habit entry for a user, family, habit and date, and turns lists of
 * them to and from a JSON array string. listToJson writes each item through toJson, and
 * listFromJson reads that text back, so both must use the same key names. Optional fields are
 * written as explicit JSON null, and the reader checks for that null to restore them.
 */
package com.bridarex.app.widgets

import org.json.JSONArray
import org.json.JSONObject

data class PendingHabitMutation(
    val id: String,
    val userId: String,
    val familyId: String,
    val habitId: String,
    val dateKey: String,
    val operation: String,
    val status: String?,
    val progress: Double?,
    val target: Double?,
    val baseEntryRevision: String?,
    val queuedAt: String
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("userId", userId)
            .put("familyId", familyId)
            .put("habitId", habitId)
            .put("dateKey", dateKey)
            .put("operation", operation)
            .put("status", status ?: JSONObject.NULL)
            .put("progress", progress ?: JSONObject.NULL)
            .put("target", target ?: JSONObject.NULL)
            .put("baseEntryRevision", baseEntryRevision ?: JSONObject.NULL)
            .put("queuedAt", queuedAt)
    }

    companion object {
        fun listFromJson(json: String?): List<PendingHabitMutation> {
            // Null, empty or whitespace-only input gives an empty list without parsing.
            if (json.isNullOrBlank()) return emptyList()
            return try {
                val array = JSONArray(json)
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    PendingHabitMutation(
                        id = item.optString("id", ""),
                        userId = item.optString("userId", ""),
                        familyId = item.optString("familyId", ""),
                        habitId = item.optString("habitId", ""),
                        dateKey = item.optString("dateKey", ""),
                        operation = item.optString("operation", ""),
                        status = item.optNullableString("status"),
                        progress = if (item.isNull("progress")) null else item.optDouble("progress"),
                        target = if (item.isNull("target")) null else item.optDouble("target"),
                        baseEntryRevision = item.optNullableString("baseEntryRevision"),
                        queuedAt = item.optString("queuedAt", "")
                    )
                }
            } catch (_: Exception) {
                // Any parse error, such as text that is not a JSON array, makes the whole queue
                // read as empty.
                emptyList()
            }
        }

        fun listToJson(items: List<PendingHabitMutation>): String {
            return JSONArray().apply {
                items.forEach { put(it.toJson()) }
            }.toString()
        }
    }
}
