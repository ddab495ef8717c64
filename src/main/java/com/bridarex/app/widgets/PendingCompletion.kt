/*
 * Holds one queued task completion and converts lists of them to and from a JSON array string.
 * toJson writes the five fields under their own names. listToJson serialises a list with toJson,
 * and listFromJson reads that string back, tolerating missing or malformed content instead of
 * throwing.
 */
package com.bridarex.app.widgets

import org.json.JSONArray
import org.json.JSONObject

data class PendingCompletion(
    val instanceId: String,
    val taskId: String,
    val dateKey: String,
    val done: Boolean,
    val queuedAt: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("instanceId", instanceId)
        .put("taskId", taskId)
        .put("dateKey", dateKey)
        .put("done", done)
        .put("queuedAt", queuedAt)

    companion object {
        fun listFromJson(raw: String?): List<PendingCompletion> {
            val out = mutableListOf<PendingCompletion>()
            // A null or blank input yields an empty list.
            if (raw.isNullOrBlank()) return out
            // Entries parsed before a failure are kept.
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    // Array elements that are not JSON objects are skipped.
                    val obj = arr.optJSONObject(i) ?: continue
                    // Missing fields default to empty strings, and a missing done defaults to
                    // true.
                    out += PendingCompletion(
                        instanceId = obj.optString("instanceId", ""),
                        taskId = obj.optString("taskId", ""),
                        dateKey = obj.optString("dateKey", ""),
                        done = obj.optBoolean("done", true),
                        queuedAt = obj.optString("queuedAt", ""),
                    )
                }
            } catch (_: Exception) {
            }
            return out
        }

        // The output is the format listFromJson reads, so a list written here round-trips through
        // it.
        fun listToJson(items: List<PendingCompletion>): String {
            val arr = JSONArray()
            for (item in items) arr.put(item.toJson())
            return arr.toString()
        }
    }
}
