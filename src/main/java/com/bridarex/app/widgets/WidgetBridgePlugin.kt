/*
 * Bridges the web layer and the home-screen widgets as a Capacitor plugin named WidgetBridge, with
 * every method working on the application context. The snapshot, locale and clear calls write to
 * WidgetSnapshotStore and then ask TodayWidgetUpdater for an update. The credential calls save or
 * clear the refresh credentials and then schedule or cancel WidgetRefreshWorker. The pending-queue
 * methods let the web side read the actions queued in the store (completions, shopping toggles and
 * habit mutations) and then clear the ones it has handled.
 */
package com.bridarex.app.widgets

import com.bridarex.app.normalizeBridaRexLocale
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray

@CapacitorPlugin(name = "WidgetBridge")
class WidgetBridgePlugin : Plugin() {
    @PluginMethod
    fun updateSnapshot(call: PluginCall) {
        val json = call.getString("json")
        if (json == null) {
            call.reject("Missing 'json'")
            return
        }
        val context = context.applicationContext
        // The snapshot is written before the update is requested, so any redraw the request
        // triggers comes after the new data is stored.
        WidgetSnapshotStore.writeSnapshot(context, json)
        TodayWidgetUpdater.requestUpdate(context)
        call.resolve()
    }

    @PluginMethod
    fun setLocale(call: PluginCall) {
        // normalizeBridaRexLocale returns null for a missing or unsupported value, which is
        // rejected here.
        val locale = normalizeBridaRexLocale(call.getString("locale"))
        if (locale == null) {
            call.reject("Unsupported locale")
            return
        }
        val context = context.applicationContext
        WidgetSnapshotStore.writeProductLocale(context, locale)
        // The locale is stored in two places: as the product locale and inside any saved refresh
        // credentials.
        WidgetSnapshotStore.updateRefreshCredentialsLocale(context, locale)
        TodayWidgetUpdater.requestUpdate(context)
        call.resolve()
    }

    @PluginMethod
    fun clearSnapshot(call: PluginCall) {
        val context = context.applicationContext
        WidgetSnapshotStore.clearSnapshot(context)
        TodayWidgetUpdater.requestUpdate(context)
        call.resolve()
    }

    @PluginMethod
    fun setRefreshCredentials(call: PluginCall) {
        val refreshToken = call.getString("refreshToken")
        val apiKey = call.getString("apiKey")
        val baseUrl = call.getString("baseUrl")
        val userId = call.getString("userId")
        // Unlike setLocale, an unsupported or missing locale does not reject here; the null result
        // is saved in the credentials as it is.
        val locale = normalizeBridaRexLocale(call.getString("locale"))
        if (refreshToken == null || apiKey == null || baseUrl == null || userId == null) {
            call.reject("Missing credentials")
            return
        }
        val context = context.applicationContext
        WidgetSnapshotStore.saveRefreshCredentials(
            context,
            WidgetSnapshotStore.RefreshCredentials(refreshToken, apiKey, baseUrl, userId, locale)
        )
        // The worker is scheduled only after the credentials are saved, and only when all four
        // required strings are present.
        WidgetRefreshWorker.schedule(context)
        call.resolve()
    }

    @PluginMethod
    fun clearRefreshCredentials(call: PluginCall) {
        val context = context.applicationContext
        WidgetSnapshotStore.clearRefreshCredentials(context)
        // Cancelling the worker together with clearing the credentials keeps the schedule in step
        // with the stored state.
        WidgetRefreshWorker.cancel(context)
        call.resolve()
    }

    @PluginMethod
    fun getDebugState(call: PluginCall) {
        val context = context.applicationContext
        call.resolve(JSObject().apply {
            // This is a constant true, not a result read from the store.
            put("isStoreAvailable", true)
            put("snapshotJson", WidgetSnapshotStore.readSnapshotJson(context))
            put("pendingJson", WidgetSnapshotStore.readPendingJson(context))
            put("pendingShoppingJson", WidgetSnapshotStore.readPendingShoppingJson(context))
            put("pendingHabitJson", WidgetSnapshotStore.readPendingHabitsJson(context))
        })
    }

    @PluginMethod
    fun getPendingCompletions(call: PluginCall) {
        val context = context.applicationContext
        val items = WidgetSnapshotStore.readPending(context)
        call.resolve(JSObject().apply { put("json", PendingCompletion.listToJson(items)) })
    }

    @PluginMethod
    fun clearPendingCompletions(call: PluginCall) {
        // A missing array clears with an empty list, and entries that are not strings are skipped,
        // so ["a", 3, "b"] clears "a" and "b".
        val array = call.getArray("instanceIds")
        val discharged = mutableListOf<String>()
        if (array != null) {
            for (index in 0 until array.length()) {
                val value = array.opt(index)
                if (value is String) discharged += value
            }
        }
        val context = context.applicationContext
        WidgetSnapshotStore.clearPending(context, discharged)
        call.resolve()
    }

    @PluginMethod
    fun getPendingShoppingToggles(call: PluginCall) {
        val context = context.applicationContext
        val items = WidgetSnapshotStore.readPendingShopping(context)
        call.resolve(JSObject().apply { put("json", PendingShoppingToggle.listToJson(items)) })
    }

    @PluginMethod
    fun clearPendingShoppingToggles(call: PluginCall) {
        // This uses the same filtering as the completion IDs: a null array gives an empty list,
        // and only String entries are kept.
        val array = call.getArray("itemIds")
        val discharged = mutableListOf<String>()
        if (array != null) {
            for (index in 0 until array.length()) {
                val value = array.opt(index)
                if (value is String) discharged += value
            }
        }
        val context = context.applicationContext
        WidgetSnapshotStore.clearPendingShopping(context, discharged)
        call.resolve()
    }

    @PluginMethod
    fun getPendingHabitMutations(call: PluginCall) {
        val context = context.applicationContext
        call.resolve(JSObject().apply {
            // Habit mutations are returned as the raw stored JSON string, not read into objects
            // and re-serialized like the other two queues.
            put("json", WidgetSnapshotStore.readPendingHabitsJson(context))
        })
    }

    @PluginMethod
    fun clearPendingHabitMutations(call: PluginCall) {
        val rawJson = call.getString("acknowledgementsJson")
        if (rawJson == null) {
            call.reject("Missing habit acknowledgements")
            return
        }

        // Keyed by id, so a later duplicate id wins:
        // [{"id":"h1","queuedAt":"t1"},{"id":"h1","queuedAt":"t2"}] yields {h1=t2}.
        val acknowledgements = mutableMapOf<String, String>()
        val array = try {
            JSONArray(rawJson)
        } catch (error: Exception) {
            call.reject("Invalid habit acknowledgements")
            return
        }

        for (index in 0 until array.length()) {
            // Entries that are not objects, or that have a blank id or queuedAt, are skipped
            // silently and do not fail the call.
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("id", "")
            val queuedAt = item.optString("queuedAt", "")
            if (id.isBlank() || queuedAt.isBlank()) continue
            acknowledgements[id] = queuedAt
        }
        val context = context.applicationContext
        WidgetSnapshotStore.clearPendingHabits(context, acknowledgements)
        call.resolve()
    }
}
