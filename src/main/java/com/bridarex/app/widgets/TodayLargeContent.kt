package com.bridarex.app.widgets

import a6.fg
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.SizeMode
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import f9.f_2
import q8.i
import r8.m_2
import s.k_2
import s.z_2

/**
 * Body of the large layout: a header row, an 8dp gap, then exactly one of no-data, stale, or the
 * sectioned lists.
 */
internal class TodayLargeContent(
    private val snapshot: WidgetSnapshot,
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
) : f_2<ColumnScope, k_2, Int, i> {
    override fun invoke(
        columnScope: ColumnScope,
        composer: k_2,
        changed: Int,
    ): i {
        Row(
            GlanceModifier.fillMaxWidth(),
            0,
            Alignment.CenterVertically,
            fg.b(
                composer,
                320297986,
                TodayLargeRowContent(
                    widget,
                    snapshot,
                    strings,
                ),
            ),
            composer,
            3072,
            2,
        )
        Spacer(GlanceModifier.height(8.dp), composer, 0, 0)
        // A missing payload takes precedence over staleness. isSnapshotStale runs only once a
        // payload exists.
        if (!snapshot.hasPayload) {
            val composerImpl = composer as z_2
            composerImpl.P(1247397409)
            widget.NoData(strings, composer, SizeMode.Responsive.`$stable` shl 3)
            composerImpl.o(false)
        } else {
            if (widget.isSnapshotStale(snapshot)) {
                val composerImpl = composer as z_2
                composerImpl.P(1247399360)
                widget.Stale(
                    strings,
                    composer,
                    SizeMode.Responsive.`$stable` shl 3,
                )
                composerImpl.o(false)
            } else {
                val composerImpl = composer as z_2
                composerImpl.P(14802032)
                // Up to 8 rows: overdue tasks first, then today's events, open tasks and tomorrow's preview.
                val overdueTasks = snapshot.overdueTasks
                val overdue = m_2.v(
                    Math.min(3, 8),
                    overdueTasks,
                )
                // Rows that the overdue tasks did not use carry forward. With 3 overdue rows, 5
                // remain and events are capped at min(3, 5) = 3.
                val remaining = 8 - overdue.size
                val todayEvents = snapshot.todayEvents
                // max(0, ...) keeps each later cap from going negative.
                val events = m_2.v(
                    Math.min(3, Math.max(0, remaining)),
                    todayEvents,
                )
                val remainingAfterEvents = remaining - events.size
                // Overdue tasks are dropped here so that a task shown in the overdue card never
                // appears again under today's tasks.
                val openTasks = snapshot.nextTasks.filter { task ->
                    !task.isOverdue
                }
                val tasks = m_2.v(
                    Math.min(4, Math.max(0, remainingAfterEvents)),
                    openTasks,
                )
                val remainingAfterTasks = remainingAfterEvents - tasks.size
                // The preview only gets leftover rows. 3 overdue and 3 events leave 2, tasks can
                // take both, and nothing is left for the preview. With 1 event and 4 tasks, 3
                // remain and the preview is capped at 2.
                val preview = if (remainingAfterTasks >= 1) {
                    val tomorrowTasks = snapshot.tomorrowTasks
                    m_2.v(Math.min(2, remainingAfterTasks), tomorrowTasks)
                } else {
                    emptyList()
                }
                composerImpl.P(1247417669)
                // AllDone appears only when all four lists are empty, so no section card is ever
                // drawn beside it.
                if (overdue.isEmpty() && events.isEmpty() && tasks.isEmpty() && preview.isEmpty()) {
                    widget.AllDone(
                        strings,
                        composer,
                        SizeMode.Responsive.`$stable` shl 3,
                    )
                }
                composerImpl.o(false)
                composerImpl.P(1247423417)
                // Cards follow a fixed order, and each one is followed by an 8dp gap.
                if (!overdue.isEmpty()) {
                    widget.SectionCard(
                        fg.b(
                            composer,
                            1199668699,
                            TodayLargeOverdueSection(
                                widget,
                                strings,
                                overdue,
                            ),
                        ),
                        composer,
                        SizeMode.Responsive.`$stable` shl 3 or 6,
                    )
                    Spacer(GlanceModifier.height(8.dp), composer, 0, 0)
                }
                composerImpl.o(false)
                composerImpl.P(1247440729)
                if (!events.isEmpty()) {
                    widget.SectionCard(
                        fg.b(
                            composer,
                            159376860,
                            TodayLargeEventsSection(
                                widget,
                                strings,
                                events,
                                snapshot,
                            ),
                        ),
                        composer,
                        SizeMode.Responsive.`$stable` shl 3 or 6,
                    )
                    Spacer(GlanceModifier.height(8.dp), composer, 0, 0)
                }
                composerImpl.o(false)
                composerImpl.P(1247459009)
                if (!tasks.isEmpty()) {
                    widget.SectionCard(
                        fg.b(
                            composer,
                            -880914979,
                            TodayLargeTasksSection(
                                widget,
                                strings,
                                tasks,
                            ),
                        ),
                        composer,
                        SizeMode.Responsive.`$stable` shl 3 or 6,
                    )
                    Spacer(GlanceModifier.height(8.dp), composer, 0, 0)
                }
                composerImpl.o(false)
                // The preview card comes last with no gap after it. It has no P/o pair of its own,
                // and the o(false) after it closes P(14802032).
                if (!preview.isEmpty()) {
                    widget.SectionCard(
                        fg.b(
                            composer,
                            -1921206818,
                            TodayLargePreviewSection(
                                widget,
                                strings,
                                preview,
                            ),
                        ),
                        composer,
                        SizeMode.Responsive.`$stable` shl 3 or 6,
                    )
                }
                composerImpl.o(false)
            }
        }
        return i.a
    }
}
