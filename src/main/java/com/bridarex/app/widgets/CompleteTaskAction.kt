/*
 * Handles a tap that completes a task instance in the home-screen widget. params stores the
 * instance id, task id and date key as Glance action parameters. onAction reads them back and
 * builds a PendingCompletion marked done with a queue timestamp. It then calls WidgetSnapshotStore
 * to enqueue the completion and mark the instance done, in that order, and requests a widget
 * update last.
 */
package com.bridarex.app.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.ActionCallback
import com.bridarex.app.share.PlatformCompat
import java.time.OffsetDateTime

class CompleteTaskAction : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // All three ids are required; if any is absent, nothing is queued and no refresh happens.
        val instanceId = parameters[KEY_INSTANCE_ID] ?: return
        val taskId = parameters[KEY_TASK_ID] ?: return
        val dateKey = parameters[KEY_DATE_KEY] ?: return
        // done is always true, since this action can only complete a task, never reopen it.
        val pending = PendingCompletion(
            instanceId = instanceId,
            taskId = taskId,
            dateKey = dateKey,
            done = true,
            queuedAt = nowIso(),
        )
        WidgetSnapshotStore.enqueueCompletion(context, pending)
        WidgetSnapshotStore.optimisticallyMarkDone(context, instanceId)
        TodayWidgetUpdater.requestUpdate(context)
    }

    companion object {
        val KEY_INSTANCE_ID = ActionParameters.Key<String>("instanceId")
        val KEY_TASK_ID = ActionParameters.Key<String>("taskId")
        val KEY_DATE_KEY = ActionParameters.Key<String>("dateKey")

        fun params(task: WidgetTask): ActionParameters = actionParametersOf(
            KEY_INSTANCE_ID to task.instanceId,
            KEY_TASK_ID to task.taskId,
            KEY_DATE_KEY to task.dateKey,
        )

        /**
         * Gives the same result as the shopping action's helper: an ISO-8601 UTC offset string, or
         * epoch milliseconds as digits if building that string throws.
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
