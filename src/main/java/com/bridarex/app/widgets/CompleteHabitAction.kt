/*
 * Handles a tap on a habit in the home-screen widget. params packs the habit id and date key, plus
 * the user and family ids the caller supplies, into Glance action parameters when the widget is
 * built. onAction reads them back, passes them to WidgetSnapshotStore.applyHabitInteraction, and
 * asks TodayWidgetUpdater for a redraw only when that call returns true.
 */
package com.bridarex.app.widgets

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.ActionCallback

class CompleteHabitAction : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // All four parameters are required; if any one is absent, the callback returns before the
        // store is touched and no refresh is requested.
        val habitId = parameters[KEY_HABIT_ID] ?: return
        val dateKey = parameters[KEY_DATE_KEY] ?: return
        val userId = parameters[KEY_USER_ID] ?: return
        val familyId = parameters[KEY_FAMILY_ID] ?: return
        val changed = WidgetSnapshotStore.applyHabitInteraction(context, habitId, dateKey, userId, familyId)
        // A false result from the store skips the refresh, so a tap that changed nothing does not
        // trigger a redraw.
        if (changed) {
            TodayWidgetUpdater.requestUpdate(context)
        }
    }

    companion object {
        val KEY_HABIT_ID = ActionParameters.Key<String>("habitId")
        val KEY_DATE_KEY = ActionParameters.Key<String>("dateKey")
        val KEY_USER_ID = ActionParameters.Key<String>("userId")
        val KEY_FAMILY_ID = ActionParameters.Key<String>("familyId")

        fun params(habit: WidgetHabit, userId: String, familyId: String): ActionParameters =
            actionParametersOf(
                KEY_HABIT_ID to habit.habitId,
                KEY_DATE_KEY to habit.dateKey,
                KEY_USER_ID to userId,
                KEY_FAMILY_ID to familyId,
            )
    }
}
