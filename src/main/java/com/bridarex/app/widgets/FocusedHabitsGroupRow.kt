/*
 * Draws a group of habits side by side in a row, each as the widget's HabitRingCell with the
 * snapshot's user and family ids.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width

internal class FocusedHabitsGroupRow(
    private val group: List<WidgetHabit>,
    private val widget: BaseBridaRexWidget,
    private val snapshot: WidgetSnapshot,
) {
    @Composable
    fun invoke(scope: RowScope) {
        group.forEach { habit ->
            widget.HabitRingCell(habit, snapshot.userId, snapshot.familyId)
            // The gap follows every cell, the last included, so three habits give three 6 dp gaps.
            Spacer(GlanceModifier.width(6.dp))
        }
    }

}
