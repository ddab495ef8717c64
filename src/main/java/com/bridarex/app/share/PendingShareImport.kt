/*
 * Holds one shared item waiting to be imported and turns it into a JSON string.
 */
package com.bridarex.app.share

import org.json.JSONObject
import java.util.UUID

data class PendingShareImport(
    val id: String = UUID.randomUUID().toString(),
    val title: String?,
    val text: String?,
    val url: String?,
    val sharedAt: String,
    val sourceApp: String?
) {
    fun toJson(): String {
        val json = JSONObject()
        json.put("id", id)
        // With a null value, put removes the key, so null fields are left out of the JSON rather
        // than written as null.
        json.put("title", title)
        json.put("text", text)
        json.put("url", url)
        json.put("sharedAt", sharedAt)
        json.put("sourceApp", sourceApp)
        return json.toString()
    }
}
