/*
 * Gives the web layer access to the share import store through three bridge methods. Two of them
 * claim the pending share for an owner and family id. The third clears a share only after the
 * store confirms that the same owner and family claimed a payload matching the given id, sharedAt
 * and url. Only then is it acknowledged.
 */
package com.bridarex.app.share

import android.content.Context
import com.bridarex.app.R
import com.bridarex.app.withBridaRexLocale
import com.bridarex.app.widgets.WidgetSnapshotStore
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ShareImportBridge")
class ShareImportPlugin : Plugin() {
    @PluginMethod
    fun getPendingShare(call: PluginCall) {
        // Resolves with the store's status and json exactly as returned, whatever the status.
        val result =
            ShareImportStore.claimPending(
                context.applicationContext,
                call.getString("ownerUserId"),
                call.getString("familyId")
            )
        val response = JSObject()
        response.put("status", result.status)
        response.put("json", result.json)
        call.resolve(response)
    }

    @PluginMethod
    fun claimPendingShare(call: PluginCall) {
        val result =
            ShareImportStore.claimPending(
                context.applicationContext,
                call.getString("ownerUserId"),
                call.getString("familyId")
            )
        val response = JSObject()
        response.put("status", result.status)
        // Json and the trimmed owner and family ids are returned only on a successful claim, so
        // every other status replies with status alone.
        if (result.status == "claimed" && result.json != null) {
            response.put("json", result.json)
            response.put("ownerUserId", call.getString("ownerUserId")?.trim())
            response.put("familyId", call.getString("familyId")?.trim())
        }
        call.resolve(response)
    }

    @PluginMethod
    fun clearPendingShare(call: PluginCall) {
        val ownerUserId = call.getString("ownerUserId")
        val familyId = call.getString("familyId")
        // A mismatch resolves with acknowledged false instead of rejecting, so the caller learns
        // that nothing was cleared without getting an error.
        if (
            !ShareImportStore.isClaimedPayload(
                context.applicationContext,
                ownerUserId,
                familyId,
                call.getString("id"),
                call.getString("sharedAt"),
                call.getString("url")
            )
        ) {
            val response = JSObject()
            response.put("acknowledged", false)
            call.resolve(response)
            return
        }
        // Acknowledge runs only after the claim check passes, and a failure here rejects the call.
        if (!ShareImportStore.acknowledge(
                context.applicationContext,
                call.getString("id"),
                call.getString("sharedAt"),
                call.getString("url")
        )) {
            // The error text is localized using the locale read from the widget snapshot.
            val localized: Context = context.withBridaRexLocale(WidgetSnapshotStore.readSnapshot(context).locale)
            call.reject(localized.getString(R.string.share_import_ack_error))
            return
        }
        val response = JSObject()
        response.put("acknowledged", true)
        call.resolve(response)
    }
}
