/*
 * Turns a raw JSON string into an immutable snapshot of the data the home-screen widgets show:
 * task lists and counts, events and agenda days, shopping items, a current signal, habits and
 * responsibilities. fromJson parses the top-level keys and hands each nested array or object to a
 * private parse helper. Each helper drops entries that are not JSON objects and fills absent keys
 * with fixed defaults. Any null, blank or unparseable input ends in empty(), whose blank identity
 * fields make hasPayload false, so callers check that property rather than comparing against null.
 */
package com.bridarex.app.widgets

import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * Counts such as todayOpenCount and overdueCount are copied from the payload as given and are
 * never derived from or checked against the sizes of the task lists.
 */
data class WidgetSnapshot(
    val schemaVersion: Int,
    val locale: String?,
    val userId: String,
    val familyId: String,
    val dateKey: String,
    val todayOpenCount: Int,
    val todayDoneCount: Int,
    val todayTotalCount: Int,
    val overdueCount: Int,
    val nextTasks: List<WidgetTask>,
    val overdueTasks: List<WidgetTask>,
    val tomorrowTasks: List<WidgetTask>,
    val allDone: Boolean,
    val todayEvents: List<WidgetEvent>,
    val agenda: List<WidgetAgendaDay>,
    val shoppingBoardId: String?,
    val shoppingOpenCount: Int,
    val shoppingItems: List<WidgetShoppingItem>,
    val currentSignal: WidgetSignal?,
    val habits: List<WidgetHabit>,
    val responsibilities: List<WidgetResponsibility>,
    val responsibilityCount: Int,
    val updatedAt: String,
) {
    /**
     * Only true when all three identity fields hold a non-whitespace character. Both empty() and a
     * payload like "{}" give false, which is how a real snapshot is told apart from a fallback
     * one.
     */
    val hasPayload: Boolean
        get() = userId.isNotBlank() &&
            familyId.isNotBlank() &&
            dateKey.isNotBlank()

    companion object {
        // Null or blank input returns empty() without touching the parser. A string that is not a
        // JSON object makes the JSONObject constructor throw, which the catch below turns into
        // empty() too. For example, "{}" parses fine and gives all defaults, with allDone true and
        // hasPayload false.
        fun fromJson(raw: String?): WidgetSnapshot {
            if (raw.isNullOrBlank()) return empty()
            return try {
                val json = JSONObject(raw)
                WidgetSnapshot(
                    schemaVersion = json.optInt("schemaVersion", WidgetContract.SCHEMA_VERSION),
                    locale = json.optNullableString("locale"),
                    userId = json.optString("userId", ""),
                    familyId = json.optString("familyId", ""),
                    dateKey = json.optString("dateKey", ""),
                    todayOpenCount = json.optInt("todayOpenCount", 0),
                    todayDoneCount = json.optInt("todayDoneCount", 0),
                    todayTotalCount = json.optInt("todayTotalCount", 0),
                    overdueCount = json.optInt("overdueCount", 0),
                    nextTasks = parseTasks(json.optJSONArray("nextTasks")),
                    overdueTasks = parseTasks(json.optJSONArray("overdueTasks")),
                    tomorrowTasks = parseTasks(json.optJSONArray("tomorrowTasks")),
                    allDone = json.optBoolean("allDone", true),
                    todayEvents = parseEvents(json.optJSONArray("todayEvents")),
                    agenda = parseAgenda(json.optJSONArray("agenda")),
                    shoppingBoardId = json.optNullableString("shoppingBoardId"),
                    shoppingOpenCount = json.optInt("shoppingOpenCount", 0),
                    shoppingItems = parseShoppingItems(json.optJSONArray("shoppingItems")),
                    currentSignal = parseSignal(json.optJSONObject("currentSignal")),
                    habits = parseHabits(json.optJSONArray("habits")),
                    responsibilities = parseResponsibilities(json.optJSONArray("responsibilities")),
                    responsibilityCount = json.optInt("responsibilityCount", 0),
                    updatedAt = json.optString("updatedAt", ""),
                )
            } catch (e: Exception) {
                // The catch covers the whole construction, including every nested helper, so an
                // exception anywhere discards the entire payload instead of just the offending
                // field.
                empty()
            }
        }

        // Keep these defaults in line with the fallbacks in fromJson, such as SCHEMA_VERSION and
        // allDone true. Otherwise an empty payload and a payload with missing keys would look
        // different.
        fun empty(): WidgetSnapshot = WidgetSnapshot(
            schemaVersion = WidgetContract.SCHEMA_VERSION,
            locale = null,
            userId = "",
            familyId = "",
            dateKey = "",
            todayOpenCount = 0,
            todayDoneCount = 0,
            todayTotalCount = 0,
            overdueCount = 0,
            nextTasks = emptyList(),
            overdueTasks = emptyList(),
            tomorrowTasks = emptyList(),
            allDone = true,
            todayEvents = emptyList(),
            agenda = emptyList(),
            shoppingBoardId = null,
            shoppingOpenCount = 0,
            shoppingItems = emptyList(),
            currentSignal = null,
            habits = emptyList(),
            responsibilities = emptyList(),
            responsibilityCount = 0,
            updatedAt = "",
        )

        // Non-object entries map to null and are removed by filterNotNull, so output positions can
        // shift. For example, [day, 5, day] yields two days. Each day's events go through
        // parseEvents, so the same skipping rules apply one level down.
        private fun parseAgenda(arr: JSONArray?): List<WidgetAgendaDay> {
            arr ?: return emptyList()
            return (0 until arr.length()).map { i ->
                val obj = arr.optJSONObject(i) ?: return@map null
                WidgetAgendaDay(
                    dateKey = obj.optString("dateKey", ""),
                    label = obj.optString("label", ""),
                    weekLabel = obj.optString("weekLabel", ""),
                    isToday = obj.optBoolean("isToday", false),
                    events = parseEvents(obj.optJSONArray("events")),
                )
            }.filterNotNull()
        }

        // Unlike habits and responsibilities, an event with an empty id or empty title is still
        // kept. The title is trimmed. The color is null when it is missing or cannot be parsed.
        private fun parseEvents(arr: JSONArray?): List<WidgetEvent> {
            arr ?: return emptyList()
            return (0 until arr.length()).map { i ->
                val obj = arr.optJSONObject(i) ?: return@map null
                WidgetEvent(
                    id = obj.optString("id", ""),
                    title = obj.optString("title", "").trim(),
                    time = obj.optNullableString("time"),
                    isAllDay = obj.optBoolean("isAllDay", false),
                    location = obj.optNullableString("location"),
                    color = parseColor(obj.optNullableString("color")),
                )
            }.filterNotNull()
        }

        // One helper serves the next, overdue and tomorrow lists. isOverdue comes from each item's
        // own flag, not from which list the item was in.
        private fun parseTasks(arr: JSONArray?): List<WidgetTask> {
            arr ?: return emptyList()
            return (0 until arr.length()).map { i ->
                val obj = arr.optJSONObject(i) ?: return@map null
                WidgetTask(
                    instanceId = obj.optString("instanceId", ""),
                    taskId = obj.optString("taskId", ""),
                    dateKey = obj.optString("dateKey", ""),
                    title = obj.optString("title", "").trim(),
                    time = obj.optNullableString("time"),
                    ownerInitials = obj.optNullableString("ownerInitials"),
                    ownerColor = parseColor(obj.optNullableString("ownerColor")),
                    isOverdue = obj.optBoolean("isOverdue", false),
                )
            }.filterNotNull()
        }

        // No key is required here, so an item object with no keys still yields an item with empty
        // id, boardId, sourceType and title, and null for every optional field.
        private fun parseShoppingItems(arr: JSONArray?): List<WidgetShoppingItem> {
            arr ?: return emptyList()
            return (0 until arr.length()).map { i ->
                val obj = arr.optJSONObject(i) ?: return@map null
                WidgetShoppingItem(
                    id = obj.optString("id", ""),
                    boardId = obj.optString("boardId", ""),
                    sourceType = obj.optString("sourceType", ""),
                    boardItemId = obj.optNullableString("boardItemId"),
                    listItemId = obj.optNullableString("listItemId"),
                    shoppingItemId = obj.optNullableString("shoppingItemId"),
                    title = obj.optString("title", "").trim(),
                    detail = obj.optNullableString("detail"),
                    sourceLabel = obj.optNullableString("sourceLabel"),
                    columnTitle = obj.optNullableString("columnTitle"),
                )
            }.filterNotNull()
        }

        // All three of kind, title and route must be non-empty after trimming, otherwise there is
        // no signal at all. For example, a title of "  " gives null even when kind and route are
        // set.
        private fun parseSignal(obj: JSONObject?): WidgetSignal? {
            obj ?: return null
            val kind = obj.optString("kind", "").trim()
            val title = obj.optString("title", "").trim()
            val route = obj.optString("route", "").trim()
            if (kind.isEmpty() || title.isEmpty() || route.isEmpty()) return null
            return WidgetSignal(kind = kind, title = title, route = route)
        }

        // Uses an explicit loop with continue instead of map and filterNotNull, because two
        // conditions skip an entry: the entry is not an object, or it has no habitId.
        private fun parseHabits(arr: JSONArray?): List<WidgetHabit> {
            arr ?: return emptyList()
            val result = mutableListOf<WidgetHabit>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val habitId = obj.optString("habitId", "").trim()
                // The id is trimmed before the check, so an id made only of spaces is rejected.
                if (habitId.isEmpty()) continue
                // Numeric fields are sanitized here. ratio is clamped to 0..1, so 1.4 becomes 1.0.
                // progress falls back to 0.0 unless it is finite and at least zero. target and
                // step fall back to 1.0 unless they are finite and above zero, so a target of 0
                // becomes 1.0. interaction keeps only "toggle" or "increment"; anything else,
                // including a missing key, becomes "open".
                result.add(
                    WidgetHabit(
                        habitId = habitId,
                        dateKey = obj.optString("dateKey", ""),
                        title = obj.optString("title", "").trim(),
                        ratio = obj.optDouble("ratio", 0.0).coerceIn(0.0, 1.0).toFloat(),
                        streak = obj.optInt("streak", 0),
                        streakUnit = obj.optString("streakUnit", "days"),
                        icon = obj.optString("icon", ""),
                        color = parseColor(obj.optNullableString("color")),
                        done = obj.optBoolean("done", false),
                        atRisk = obj.optBoolean("atRisk", false),
                        interaction = obj.optString("interaction", "open")
                            .takeIf { it == "toggle" || it == "increment" }
                            ?: "open",
                        progress = obj.optDouble("progress", 0.0)
                            .takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
                        target = obj.optDouble("target", 1.0)
                            .takeIf { it.isFinite() && it > 0.0 } ?: 1.0,
                        step = obj.optDouble("step", 1.0)
                            .takeIf { it.isFinite() && it > 0.0 } ?: 1.0,
                        entryRevision = obj.optNullableString("entryRevision"),
                    )
                )
            }
            return result
        }

        // Uses mapNotNull to drop both non-object entries and entries whose trimmed
        // responsibilityId is empty. priority defaults to "observe" but is neither trimmed nor
        // checked against any set of values.
        private fun parseResponsibilities(arr: JSONArray?): List<WidgetResponsibility> {
            arr ?: return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = obj.optString("responsibilityId", "").trim()
                if (id.isEmpty()) return@mapNotNull null
                WidgetResponsibility(
                    responsibilityId = id,
                    title = obj.optString("title", "").trim(),
                    category = obj.optString("category", "").trim(),
                    priority = obj.optString("priority", "observe"),
                )
            }
        }

        // Color.parseColor returns an ARGB int and throws IllegalArgumentException for text it
        // does not recognise. That exception maps to null here instead of reaching fromJson's
        // catch, so one bad color does not discard the whole snapshot. For example, "#FF0000"
        // gives 0xFFFF0000.
        private fun parseColor(raw: String?): Int? {
            if (raw.isNullOrBlank()) return null
            return try {
                Color.parseColor(raw)
            } catch (e: Exception) {
                null
            }
        }
    }
}

/**
 * Forwards to the top-level optNullableString in WidgetModelsKt, passing this object as the first
 * argument, so the parsers above can call it with member syntax.
 */
internal fun JSONObject.optNullableString(key: String): String? = WidgetModelsKt.optNullableString(this, key)
