/*
 * Lays out the medium Today widget inside a column: a full-width header row, an 8dp gap, then a
 * no-data message, a stale notice, an all-done message, or up to three sections. The sections
 * share a budget of 3 rows. They are drawn as plain full-width columns with a colored heading, not
 * as section cards. Unlike the large layout there is no tomorrow preview, and every row, the last
 * one included, is followed by a 6dp spacer.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import com.bridarex.app.R

internal class TodayMediumContent(
    private val snapshot: WidgetSnapshot,
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke(
        columnScope: ColumnScope,
    ) {
        // The header row hands its RowScope to TodayMediumRowContent, which places the header slot
        // and the plus button.
        Row(
            GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                TodayMediumRowContent(
                    widget,
                    snapshot,
                    strings,
                ).invoke(this)
            },
        )
        Spacer(GlanceModifier.height(8.dp))
        // A missing payload wins over staleness, so NoData is shown before isSnapshotStale is
        // consulted.
        if (!snapshot.hasPayload) {
            widget.NoData(strings)
        } else {
            if (widget.isSnapshotStale(snapshot)) {
                widget.Stale(
                    strings,
                )
            } else {
                // Up to 3 rows: overdue tasks first, then today's events and open tasks.
                // Budget of 3 rows. Overdue tasks are capped at 2, events at min(2, what is left),
                // and open tasks take whatever remains with no fixed cap.
                val overdue = snapshot.overdueTasks.take(
                    Math.min(2, 3),
                )
                // With 2 overdue tasks, 1 row remains; events then take min(2, 1) = 1 and leave 0
                // for open tasks.
                val remaining = 3 - overdue.size
                val events = snapshot.todayEvents.take(
                    Math.min(2, Math.max(0, remaining)),
                )
                val remainingAfterEvents = remaining - events.size
                // Tasks flagged isOverdue are removed here; the overdue section draws from
                // overdueTasks instead.
                val openTasks = snapshot.nextTasks.filter { task ->
                    !task.isOverdue
                }
                // With no overdue tasks and no events, all 3 rows go to open tasks, and Math.max
                // keeps the count from going below zero.
                val tasks = openTasks.take(
                    Math.max(0, remainingAfterEvents),
                )
                // AllDone replaces the sections only when all three lists came out empty, for
                // example when every source list in the snapshot is empty.
                if (overdue.isEmpty()
                    && events.isEmpty() && tasks.isEmpty()) {
                    widget.AllDone(
                        strings,
                    )
                } else {
                    // Glance keeps at most 10 children in a container: one column a section.
                    if (!overdue.isEmpty()) {
                        Column(modifier = GlanceModifier.fillMaxWidth()) {
                            widget.SectionHeader(
                                strings.text(R.string.widget_overdue),
                                WidgetContract.COLOR_DANGER,
                            )
                            // Under the 10-child limit, this column holds at most a header plus 2
                            // rows and 2 spacers, which is 5 children. The tasks column peaks at a
                            // header plus 3 rows and 3 spacers, which is 7 children.
                            for (task in overdue) {
                                widget.TaskRow(
                                    task,
                                    strings,
                                )
                                Spacer(GlanceModifier.height(6.dp))
                            }
                        }
                    }
                    if (!events.isEmpty()) {
                        Column(modifier = GlanceModifier.fillMaxWidth()) {
                            widget.SectionHeader(
                                strings.text(R.string.widget_events_today_heading),
                                WidgetContract.COLOR_PETROL,
                            )
                            for (event in events) {
                                widget.EventRow(
                                    event,
                                    snapshot.dateKey,
                                    strings,
                                )
                                Spacer(GlanceModifier.height(6.dp))
                            }
                        }
                    }
                    if (!tasks.isEmpty()) {
                        Column(modifier = GlanceModifier.fillMaxWidth()) {
                            widget.SectionHeader(
                                strings.text(R.string.widget_tasks_today_heading),
                                WidgetContract.COLOR_VIOLET,
                            )
                            for (task in tasks) {
                                widget.TaskRow(
                                    task,
                                    strings,
                                )
                                Spacer(GlanceModifier.height(6.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
