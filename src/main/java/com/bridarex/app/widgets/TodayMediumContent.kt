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
import com.bridarex.app.R
import f9.f_2
import q8.i
import r8.m_2
import s.k_2
import s.z_2

/**
 * Body of the medium layout. It has the same header row and the same no-data and stale precedence
 * as the large layout, but a 3-row budget and no tomorrow preview.
 */
internal class TodayMediumContent(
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
                -1385023858,
                TodayMediumRowContent(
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
        if (!snapshot.hasPayload) {
            val composerImpl = composer as z_2
            composerImpl.P(-904922819)
            widget.NoData(strings, composer, SizeMode.Responsive.`$stable` shl 3)
            composerImpl.o(false)
        } else {
            if (widget.isSnapshotStale(snapshot)) {
                val composerImpl = composer as z_2
                composerImpl.P(-904920868)
                widget.Stale(
                    strings,
                    composer,
                    SizeMode.Responsive.`$stable` shl 3,
                )
                composerImpl.o(false)
            } else {
                val composerImpl = composer as z_2
                composerImpl.P(2012308021)
                // Up to 3 rows: overdue tasks first, then today's events and open tasks.
                val overdueTasks = snapshot.overdueTasks
                // Budget of 3 rows. Overdue tasks are capped at 2, events at min(2, what is left),
                // and open tasks take whatever remains with no fixed cap.
                val overdue = m_2.v(
                    Math.min(2, 3),
                    overdueTasks,
                )
                val remaining = 3 - overdue.size
                val todayEvents = snapshot.todayEvents
                val events = m_2.v(
                    Math.min(2, Math.max(0, remaining)),
                    todayEvents,
                )
                // With 2 overdue rows, 1 row is left, so events are capped at 1. If one event
                // comes back, tasks are capped at 0. With no overdue tasks and no events, tasks
                // are capped at 3.
                val remainingAfterEvents = remaining - events.size
                // Overdue tasks are excluded so that no task is listed under both headings.
                val openTasks = snapshot.nextTasks.filter { task ->
                    !task.isOverdue
                }
                val tasks = m_2.v(
                    Math.max(0, remainingAfterEvents),
                    openTasks,
                )
                // Here AllDone and the lists are exclusive branches, so exactly one of them is
                // drawn.
                if (overdue.isEmpty()
                    && events.isEmpty() && tasks.isEmpty()) {
                    composerImpl.P(2012700884)
                    widget.AllDone(
                        strings,
                        composer,
                        SizeMode.Responsive.`$stable` shl 3,
                    )
                    composerImpl.o(false)
                } else {
                    composerImpl.P(2012797573)
                    composerImpl.P(-904902213)
                    if (!overdue.isEmpty()) {
                        widget.SectionHeader(
                            strings.text(R.string.widget_overdue),
                            -3722435,
                            composer,
                            SizeMode.Responsive.`$stable` shl 6 or 0x30,
                        )
                        // Sections are drawn inline under headers rather than in cards. Every row,
                        // the last one included, is followed by a 6dp spacer.
                        for (task in overdue) {
                            widget.TaskRow(
                                task,
                                strings,
                                false,
                                null,
                                composer,
                                SizeMode.Responsive.`$stable` shl 12,
                                12,
                            )
                            Spacer(GlanceModifier.height(6.dp), composer, 0, 0)
                        }
                    }
                    composerImpl.o(false)
                    composerImpl.P(-904892775)
                    if (!events.isEmpty()) {
                        widget.SectionHeader(
                            strings.text(R.string.widget_events_today_heading),
                            -13668499,
                            composer,
                            SizeMode.Responsive.`$stable` shl 6 or 0x30,
                        )
                        for (event in events) {
                            widget.EventRow(
                                event,
                                snapshot.dateKey,
                                strings,
                                null,
                                composer,
                                SizeMode.Responsive.`$stable` shl 12,
                                8,
                            )
                            Spacer(GlanceModifier.height(6.dp), composer, 0, 0)
                        }
                    }
                    composerImpl.o(false)
                    // The tasks section has no P/o pair of its own. The o(false) after it closes
                    // P(2012797573), and the next one closes P(2012308021).
                    if (!tasks.isEmpty()) {
                        widget.SectionHeader(
                            strings.text(R.string.widget_tasks_today_heading),
                            -8626950,
                            composer,
                            SizeMode.Responsive.`$stable` shl 6 or 0x30,
                        )
                        for (task in tasks) {
                            widget.TaskRow(
                                task,
                                strings,
                                false,
                                null,
                                composer,
                                SizeMode.Responsive.`$stable` shl 12,
                                12,
                            )
                            Spacer(GlanceModifier.height(6.dp), composer, 0, 0)
                        }
                    }
                    composerImpl.o(false)
                }
                composerImpl.o(false)
            }
        }
        return i.a
    }
}
