/*
 * Turns a WidgetSnapshot into one JSON string for the widget side to read. serialize writes the
 * scalar fields directly and hands each list to a private helper. Each helper builds a JSONArray
 * in list order, with one JSONObject per element whose keys match the property names. The helpers
 * share colorToHex, so every colour is stored as a #RRGGBB string, and agenda days reuse the event
 * helper. The object holds no state, so calls can come in any order.
 */
package com.bridarex.app.widgets

import org.json.JSONArray
import org.json.JSONObject

object WidgetSnapshotJson {
    /**
     * These key names are the contract with whatever parses the string. A Kotlin null passed to
     * JSONObject.put removes the key, so nullable fields are simply absent when null.
     * currentSignal is the exception: it maps to JSONObject.NULL, so the key is present with a
     * JSON null value.
     */
    fun serialize(snapshot: WidgetSnapshot): String = JSONObject()
        .put("schemaVersion", snapshot.schemaVersion)
        .put("locale", snapshot.locale)
        .put("userId", snapshot.userId)
        .put("familyId", snapshot.familyId)
        .put("dateKey", snapshot.dateKey)
        .put("todayOpenCount", snapshot.todayOpenCount)
        .put("todayDoneCount", snapshot.todayDoneCount)
        .put("todayTotalCount", snapshot.todayTotalCount)
        .put("overdueCount", snapshot.overdueCount)
        .put("nextTasks", tasksToJson(snapshot.nextTasks))
        .put("overdueTasks", tasksToJson(snapshot.overdueTasks))
        .put("tomorrowTasks", tasksToJson(snapshot.tomorrowTasks))
        .put("allDone", snapshot.allDone)
        .put("todayEvents", eventsToJson(snapshot.todayEvents))
        .put("agenda", agendaToJson(snapshot.agenda))
        .put("shoppingBoardId", snapshot.shoppingBoardId)
        .put("shoppingOpenCount", snapshot.shoppingOpenCount)
        .put("shoppingItems", shoppingItemsToJson(snapshot.shoppingItems))
        .put("currentSignal", snapshot.currentSignal?.let(::signalToJson) ?: JSONObject.NULL)
        .put("habits", habitsToJson(snapshot.habits))
        .put("responsibilities", responsibilitiesToJson(snapshot.responsibilities))
        .put("responsibilityCount", snapshot.responsibilityCount)
        .put("updatedAt", snapshot.updatedAt)
        .toString()

    /**
     * Used for nextTasks, overdueTasks and tomorrowTasks, so all three arrays share the same
     * element shape; an empty list yields [].
     */
    private fun tasksToJson(tasks: List<WidgetTask>): JSONArray =
        JSONArray().apply {
            tasks.forEach { task ->
                put(
                    JSONObject()
                        .put("instanceId", task.instanceId)
                        .put("taskId", task.taskId)
                        .put("dateKey", task.dateKey)
                        .put("title", task.title)
                        .put("time", task.time)
                        .put("ownerInitials", task.ownerInitials)
                        .put("ownerColor", colorToHex(task.ownerColor))
                        .put("isOverdue", task.isOverdue),
                )
            }
        }

    private fun eventsToJson(events: List<WidgetEvent>): JSONArray =
        JSONArray().apply {
            events.forEach { event ->
                put(
                    JSONObject()
                        .put("id", event.id)
                        .put("title", event.title)
                        .put("time", event.time)
                        .put("isAllDay", event.isAllDay)
                        .put("location", event.location)
                        .put("color", colorToHex(event.color)),
                )
            }
        }

    /**
     * Each day nests its own events array built by eventsToJson, so agenda events have exactly the
     * same shape as todayEvents entries.
     */
    private fun agendaToJson(days: List<WidgetAgendaDay>): JSONArray =
        JSONArray().apply {
            days.forEach { day ->
                put(
                    JSONObject()
                        .put("dateKey", day.dateKey)
                        .put("label", day.label)
                        .put("weekLabel", day.weekLabel)
                        .put("isToday", day.isToday)
                        .put("events", eventsToJson(day.events)),
                )
            }
        }

    /**
     * The three source ids are nullable, so an item carries only the id keys it actually has, plus
     * detail, sourceLabel and columnTitle when set.
     */
    private fun shoppingItemsToJson(items: List<WidgetShoppingItem>): JSONArray =
        JSONArray().apply {
            items.forEach { item ->
                put(
                    JSONObject()
                        .put("id", item.id)
                        .put("boardId", item.boardId)
                        .put("sourceType", item.sourceType)
                        .put("boardItemId", item.boardItemId)
                        .put("listItemId", item.listItemId)
                        .put("shoppingItemId", item.shoppingItemId)
                        .put("title", item.title)
                        .put("detail", item.detail)
                        .put("sourceLabel", item.sourceLabel)
                        .put("columnTitle", item.columnTitle),
                )
            }
        }

    /**
     * Reached from serialize only when currentSignal is non-null.
     */
    private fun signalToJson(signal: WidgetSignal): JSONObject =
        JSONObject()
            .put("kind", signal.kind)
            .put("title", signal.title)
            .put("route", signal.route)

    private fun habitsToJson(habits: List<WidgetHabit>): JSONArray =
        JSONArray().apply {
            habits.forEach { habit ->
                put(
                    JSONObject()
                        .put("habitId", habit.habitId)
                        .put("dateKey", habit.dateKey)
                        .put("title", habit.title)
                        .put("ratio", habit.ratio.toDouble())
                        .put("streak", habit.streak)
                        .put("streakUnit", habit.streakUnit)
                        .put("icon", habit.icon)
                        .put("color", colorToHex(habit.color))
                        .put("done", habit.done)
                        .put("atRisk", habit.atRisk)
                        .put("interaction", habit.interaction)
                        .put("progress", habit.progress)
                        .put("target", habit.target)
                        .put("step", habit.step)
                        .put("entryRevision", habit.entryRevision),
                )
            }
        }

    private fun responsibilitiesToJson(responsibilities: List<WidgetResponsibility>): JSONArray =
        JSONArray().apply {
            responsibilities.forEach { item ->
                put(
                    JSONObject()
                        .put("responsibilityId", item.responsibilityId)
                        .put("title", item.title)
                        .put("category", item.category)
                        .put("priority", item.priority),
                )
            }
        }

    /**
     * Masking with 0xFFFFFF discards the alpha byte, and %06X pads to six uppercase hex digits:
     * 0xFF3366CC becomes #3366CC and 0xFF0000FF becomes #0000FF. A null colour returns null, which
     * removes the key in the caller's put.
     */
    private fun colorToHex(color: Int?): String? =
        color?.let { String.format("#%06X", 0xFFFFFF and it) }
}
