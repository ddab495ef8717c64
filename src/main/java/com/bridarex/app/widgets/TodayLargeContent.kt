/*
 * Lays out the large Today widget inside a column: a full-width header row, an 8dp gap, then a
 * no-data message, a stale notice, or stacked section cards. The cards share one budget of 8 rows.
 * They are filled greedily in a fixed order: overdue tasks, today's events, open tasks, then
 * tomorrow's tasks, with each list also capped on its own. Each card is a SectionCard wrapping a
 * section class that draws a heading and rows separated by 6dp.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height

internal class TodayLargeContent(
    private val snapshot: WidgetSnapshot,
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
) {
    @Composable
    fun invoke(
        columnScope: ColumnScope,
    ) {
        Row(
            GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                TodayLargeRowContent(
                    widget,
                    snapshot,
                    strings,
                )
            },
        )
        Spacer(GlanceModifier.height(8.dp))
        // A missing payload is checked before staleness, so a snapshot with no payload shows
        // NoData even if it would also count as stale.
        if (!snapshot.hasPayload) {
            widget.NoData(strings)
        } else {
            if (widget.isSnapshotStale(snapshot)) {
                widget.Stale(
                    strings,
                )
            } else {
                // Up to 8 rows: overdue tasks first, then today's events, open tasks and tomorrow's preview.
                val overdue = snapshot.overdueTasks.take(
                    Math.min(3, 8),
                )
                // These are the rows left after overdue tasks. With 3 overdue, 5 remain, events
                // take min(3, 5) = 3, and then 2 remain for tasks.
                val remaining = 8 - overdue.size
                val events = snapshot.todayEvents.take(
                    Math.min(3, Math.max(0, remaining)),
                )
                val remainingAfterEvents = remaining - events.size
                // Tasks flagged isOverdue are dropped from nextTasks here; the overdue card is
                // filled from overdueTasks instead.
                val openTasks = snapshot.nextTasks.filter { task ->
                    !task.isOverdue
                }
                val tasks = openTasks.take(
                    Math.min(4, Math.max(0, remainingAfterEvents)),
                )
                val remainingAfterTasks = remainingAfterEvents - tasks.size
                // The preview appears only when rows are left. Continuing 3 overdue and 3 events,
                // tasks take min(4, 2) = 2 and leave 0, so there is no preview. With 1 event and
                // nothing else, 3 rows are left and the preview takes min(2, 3) = 2.
                val preview = if (remainingAfterTasks >= 1) {
                    snapshot.tomorrowTasks.take(Math.min(2, remainingAfterTasks))
                } else {
                    emptyList()
                }
                // AllDone sits outside the card branches below, but each of those checks that its
                // list is non-empty, so with all four lists empty only AllDone draws.
                if (overdue.isEmpty() && events.isEmpty() && tasks.isEmpty() && preview.isEmpty()) {
                    widget.AllDone(
                        strings,
                    )
                }
                // Each card except the preview is followed by an 8dp spacer.
                if (!overdue.isEmpty()) {
                    widget.SectionCard(
                        {
                            TodayLargeOverdueContent(
                                widget,
                                strings,
                                overdue,
                            )
                        },
                    )
                    Spacer(GlanceModifier.height(8.dp))
                }
                if (!events.isEmpty()) {
                    widget.SectionCard(
                        {
                            TodayLargeEventsSection(
                                widget,
                                strings,
                                events,
                                snapshot,
                            ).invoke()
                        },
                    )
                    Spacer(GlanceModifier.height(8.dp))
                }
                if (!tasks.isEmpty()) {
                    widget.SectionCard(
                        {
                            TodayLargeTasksSection(
                                widget,
                                strings,
                                tasks,
                            ).invoke()
                        },
                    )
                    Spacer(GlanceModifier.height(8.dp))
                }
                // The preview card comes last with no gap after it.
                if (!preview.isEmpty()) {
                    widget.SectionCard(
                        {
                            TodayLargePreviewSection(
                                widget,
                                strings,
                                preview,
                            ).invoke()
                        },
                    )
                }
            }
        }
    }
}
