/*
 * Handles a tap that checks off a shopping item in the home-screen widget. params packs the item's
 * ids into Glance action parameters when the widget is built. onAction reads them back and wraps
 * them in a PendingShoppingToggle with a queue timestamp. It passes the toggle to
 * WidgetSnapshotStore.enqueueShoppingToggle, then marks the item done through
 * optimisticallyMarkShoppingDone, and requests a widget update only after both store calls have
 * returned.
 */
package com.bridarex.app.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.ActionCallback
import com.bridarex.app.share.PlatformCompat
import java.time.OffsetDateTime

class CompleteShoppingAction : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // The id, board id and source type are required; if any is missing, the callback ends
        // before anything is queued or marked.
        val id = parameters[KEY_ID] ?: return
        val boardId = parameters[KEY_BOARD_ID] ?: return
        val sourceType = parameters[KEY_SOURCE_TYPE] ?: return
        // The three optional ids read as null whenever params left them out. checked is always
        // true, because this action only completes items and never unchecks them.
        val toggle = PendingShoppingToggle(
            id = id,
            boardId = boardId,
            sourceType = sourceType,
            boardItemId = parameters[KEY_BOARD_ITEM_ID],
            listItemId = parameters[KEY_LIST_ITEM_ID],
            shoppingItemId = parameters[KEY_SHOPPING_ITEM_ID],
            checked = true,
            queuedAt = nowIso(),
        )
        WidgetSnapshotStore.enqueueShoppingToggle(context, toggle)
        WidgetSnapshotStore.optimisticallyMarkShoppingDone(context, id)
        TodayWidgetUpdater.requestUpdate(context)
    }

    companion object {
        val KEY_ID = ActionParameters.Key<String>("id")
        val KEY_BOARD_ID = ActionParameters.Key<String>("boardId")
        val KEY_SOURCE_TYPE = ActionParameters.Key<String>("sourceType")
        val KEY_BOARD_ITEM_ID = ActionParameters.Key<String>("boardItemId")
        val KEY_LIST_ITEM_ID = ActionParameters.Key<String>("listItemId")
        val KEY_SHOPPING_ITEM_ID = ActionParameters.Key<String>("shoppingItemId")

        /**
         * Builds the parameters that onAction reads back, so the keys here must match the ones
         * read there.
         */
        fun params(item: WidgetShoppingItem): ActionParameters {
            val pairs = mutableListOf<ActionParameters.Pair<out Any>>(
                KEY_ID to item.id,
                KEY_BOARD_ID to item.boardId,
                KEY_SOURCE_TYPE to item.sourceType,
            )
            // Optional ids are only passed when present.
            val boardItemId = item.boardItemId
            if (boardItemId != null) {
                pairs.add(KEY_BOARD_ITEM_ID to boardItemId)
            }
            val listItemId = item.listItemId
            if (listItemId != null) {
                pairs.add(KEY_LIST_ITEM_ID to listItemId)
            }
            val shoppingItemId = item.shoppingItemId
            if (shoppingItemId != null) {
                pairs.add(KEY_SHOPPING_ITEM_ID to shoppingItemId)
            }
            return actionParametersOf(*pairs.toTypedArray())
        }

        /**
         * Returns the current UTC time as an ISO-8601 offset string. If the zone lookup or the
         * clock call throws, it falls back to epoch milliseconds written as plain digits, so
         * queuedAt can hold either format.
         */
        private fun nowIso(): String {
            return try {
                OffsetDateTime.now(PlatformCompat.utcZone()).toString()
            } catch (_: Throwable) {
                System.currentTimeMillis().toString()
            }
        }
    }
}
