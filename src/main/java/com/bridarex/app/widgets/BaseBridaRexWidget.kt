package com.bridarex.app.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.currentState
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.bridarex.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The constructor's mode is fixed for the widget's lifetime. It decides the declared sizes, which
 * layout WidgetBody draws and where a tap on the background leads.
 */
abstract class BaseBridaRexWidget(private val mode: WidgetFocusMode) : GlanceAppWidget() {
    companion object {
        /**
         * Number of consecutive days, counted from the snapshot's date key, that visibleAgendaDays
         * looks at. Agenda days past offset 13 are never shown.
         */
        private const val AGENDA_WINDOW_DAYS = 14

        /**
         * These sizes are both the responsive sizes offered to the launcher and the thresholds for
         * buckets and row budgets. Comparisons elsewhere allow 1dp of slack, so a height of
         * 259.5dp still counts as large (260 - 1 = 259).
         */
        private val SMALL = DpSize(140.dp, 120.dp)
        private val MEDIUM = DpSize(250.dp, 120.dp)
        private val NARROW_LARGE = DpSize(140.dp, 260.dp)
        private val LARGE = DpSize(250.dp, 260.dp)
        private val NARROW_EXTRA_LARGE = DpSize(140.dp, 320.dp)
        private val EXTRA_LARGE = DpSize(250.dp, 320.dp)

        fun openAppIntent(
            context: Context,
            path: String,
            query: Map<String, String?> = emptyMap()
        ): Intent {
            // source=widget is added first. Query entries named source are skipped, so a caller
            // cannot override or duplicate it. Null or blank values are dropped, so mapOf("date"
            // to "") adds no date parameter at all.
            val uri = Uri.parse("bridarex://$path").buildUpon().apply {
                appendQueryParameter("source", "widget")
                query.forEach { (name, value) ->
                    if (name != "source" && !value.isNullOrBlank()) appendQueryParameter(name, value)
                }
            }.build()
            return Intent(Intent.ACTION_VIEW, uri).apply {
                // setClassName makes the intent explicit, so it reaches this package's
                // MainActivity rather than any other handler of the scheme. NEW_TASK is needed
                // because the launch does not come from an activity. SINGLE_TOP reuses an instance
                // already on top instead of stacking a second one.
                setClassName(context.packageName, "com.bridarex.app.MainActivity")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }

        /**
         * Today's date in the device's default time zone as yyyy-MM-dd. Locale.US keeps the digits
         * ASCII, so the result can be compared with snapshot.dateKey as a plain string. A new
         * formatter is made on each call, so no SimpleDateFormat instance is shared.
         */
        private fun localDateKey(): String {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            format.timeZone = TimeZone.getDefault()
            return format.format(Date())
        }
    }

    /**
     * Glance composes the content once for each listed size and the launcher shows the best fit.
     * Tasks and calendar also get the narrow tall sizes because their row budgets follow the raw
     * height. The when covers every enum value, so a new mode will not compile until it is placed
     * here.
     */
    override val sizeMode: SizeMode.Responsive = when (mode) {
        WidgetFocusMode.TASKS, WidgetFocusMode.CALENDAR -> SizeMode.Responsive(
            setOf(
                SMALL,
                MEDIUM,
                NARROW_LARGE,
                LARGE,
                NARROW_EXTRA_LARGE,
                EXTRA_LARGE
            )
        )
        WidgetFocusMode.TODAY, WidgetFocusMode.SHOPPING, WidgetFocusMode.HABITS -> SizeMode.Responsive(
            setOf(SMALL, MEDIUM, LARGE)
        )
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Keying remember on the SNAPSHOT_VERSION state means the store is read on first
            // composition and again only when that value changes. Bumping the version is what
            // makes the widget show fresh data; without the key, the first snapshot read would
            // stay on screen.
            val snapshot = remember(currentState(TodayWidgetUpdater.SNAPSHOT_VERSION)) { WidgetSnapshotStore.readSnapshot(context) }
            // Text is resolved in the snapshot's locale, not necessarily the device's.
            val strings = WidgetStrings(context, snapshot.locale)
            WidgetBody(snapshot, strings)
        }
    }

    @Composable
    internal fun WidgetBody(snapshot: WidgetSnapshot, strings: WidgetStrings) {
        // In responsive mode this is the declared size being composed, not the exact size the
        // launcher allocates.
        val widgetSize = LocalSize.current
        val sizeBucket = resolveSizeBucket(widgetSize)
        val context = LocalContext.current

        // The whole card opens rootIntent. Rows, habit cells and plus buttons set their own click
        // actions for their own areas.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(Color.White))
                .cornerRadius(20.dp)
                .padding(14.dp)
                .clickable(actionStartActivity(rootIntent(context, snapshot))),
            contentAlignment = Alignment.TopStart
        ) {
            // Today, shopping and habits choose by bucket. Tasks and calendar get the raw size
            // because their budgets also tell apart the extra-large and narrow heights.
            when (mode) {
                WidgetFocusMode.TODAY -> when (sizeBucket) {
                    WidgetSizeBucket.SMALL -> TodaySmallContent(snapshot, strings)
                    WidgetSizeBucket.MEDIUM -> Column(modifier = GlanceModifier.fillMaxSize()) {
                        // The three-argument call receives this widget instance, and its result is
                        // invoked with this Column's scope as receiver.
                        TodayMediumContent(snapshot, this@BaseBridaRexWidget, strings).invoke(this)
                    }
                    WidgetSizeBucket.LARGE -> Column(modifier = GlanceModifier.fillMaxSize()) {
                        TodayLargeContent(snapshot, this@BaseBridaRexWidget, strings).invoke(this)
                    }
                }
                WidgetFocusMode.TASKS -> FocusedTasksContent(snapshot, widgetSize, strings)
                WidgetFocusMode.CALENDAR -> FocusedCalendarContent(snapshot, widgetSize, strings)
                WidgetFocusMode.SHOPPING -> FocusedShoppingContent(snapshot, sizeBucket, strings)
                WidgetFocusMode.HABITS -> FocusedHabitsContent(snapshot, sizeBucket, strings)
            }
        }
    }

    /**
     * Shopping opens its board, shopping/<id>, when the snapshot has a non-blank board id, and
     * falls back to planner/today otherwise. Habits opens the habits screen, and every other mode
     * opens planner/today.
     */
    private fun rootIntent(context: Context, snapshot: WidgetSnapshot): Intent {
        val path = when (mode) {
            WidgetFocusMode.SHOPPING -> snapshot.shoppingBoardId.takeIf { !it.isNullOrBlank() }
                ?.let { "shopping/$it" }
                ?: "planner/today"
            WidgetFocusMode.HABITS -> "habits"
            else -> "planner/today"
        }
        return openAppIntent(context, path)
    }

    /**
     * SMALL needs both sides within 1dp of 140x120. Otherwise height alone decides: 259dp or more
     * is LARGE, whatever the width. For example, 140x120 gives SMALL, 250x120 gives MEDIUM, and
     * both 140x260 and 250x320 give LARGE.
     */
    private fun resolveSizeBucket(size: DpSize): WidgetSizeBucket = when {
        size.width <= SMALL.width + 1.dp && size.height <= SMALL.height + 1.dp -> WidgetSizeBucket.SMALL
        size.height >= LARGE.height - 1.dp -> WidgetSizeBucket.LARGE
        else -> WidgetSizeBucket.MEDIUM
    }

    // ── Small layout: single highlight ───────────────────────────────────────

    @Composable
    private fun TodaySmallContent(snapshot: WidgetSnapshot, strings: WidgetStrings) {
        // Shows exactly one item, chosen in priority order: no payload, stale, first overdue task,
        // first task that is not overdue, first event today, and otherwise the all-done state.
        Column(modifier = GlanceModifier.fillMaxSize()) {
            Header(snapshot = snapshot, compact = true, strings = strings)
            Spacer(GlanceModifier.height(8.dp))

            when {
                !snapshot.hasPayload -> NoData(strings)
                isSnapshotStale(snapshot) -> Stale(strings)
                // Overdue tasks come before upcoming ones, so a single overdue task hides every
                // next task and event in this size.
                snapshot.overdueTasks.isNotEmpty() -> {
                    val task = snapshot.overdueTasks.first()
                    SmallHighlight(
                        label = strings.text(R.string.widget_overdue),
                        value = task.title.ifBlank { strings.text(R.string.widget_default_task) },
                        color = 0xFFC7333D.toInt()
                    )
                }
                // The predicate is scanned twice. first() cannot throw here because this branch is
                // entered only when firstOrNull found a match.
                snapshot.nextTasks.firstOrNull { !it.isOverdue } != null -> {
                    val task = snapshot.nextTasks.first { !it.isOverdue }
                    SmallHighlight(
                        label = strings.text(R.string.widget_next_task),
                        value = task.title.ifBlank { strings.text(R.string.widget_default_task) },
                        color = 0xFF1F2933.toInt()
                    )
                }
                snapshot.todayEvents.isNotEmpty() -> {
                    val event = snapshot.todayEvents.first()
                    SmallHighlight(
                        label = strings.text(R.string.widget_next_event),
                        value = event.title.ifBlank { strings.text(R.string.widget_default_event) },
                        color = 0xFF1F2933.toInt()
                    )
                }
                else -> AllDone(strings)
            }
        }
    }

    // ── Medium layout: event and task sections ───────────────────────────────

    @Composable
    private fun TodayMediumContent(snapshot: WidgetSnapshot, strings: WidgetStrings) {
        // Shows up to three of today's events and up to three task rows in two stacked cards below
        // the full header.
        Column(modifier = GlanceModifier.fillMaxSize()) {
            Header(snapshot = snapshot, compact = false, strings = strings)
            Spacer(GlanceModifier.height(8.dp))

            Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                // Events section
                SectionCard {
                    // Each section card holds a header and a spacer followed by at most three
                    // rows.
                    SectionHeader(title = strings.text(R.string.widget_section_events), color = 0xFF4686B4.toInt())
                    Spacer(GlanceModifier.height(5.dp))
                    when {
                        snapshot.todayEvents.isEmpty() ->
                            EmptyCopy(strings.text(R.string.widget_no_events_today))
                        else -> snapshot.todayEvents.take(3).forEach { event ->
                            EventRow(
                                event = event,
                                date = snapshot.dateKey,
                                strings = strings,
                                modifier = GlanceModifier.padding(bottom = 5.dp)
                            )
                        }
                    }
                }

                Spacer(GlanceModifier.height(8.dp))

                // Tasks section
                SectionCard {
                    SectionHeader(title = strings.text(R.string.widget_section_tasks), color = 0xFF7A6D8A.toInt())
                    Spacer(GlanceModifier.height(5.dp))
                    when {
                        // At most one overdue task is shown, followed by up to two next tasks. A
                        // next task with the same taskId as the shown overdue one is skipped. For
                        // example, overdue [A, B] and next [A, C, D, E] give rows A, C, D, and B
                        // is not shown.
                        snapshot.overdueTasks.isNotEmpty() -> {
                            // Show first overdue + the next tasks other than it
                            snapshot.overdueTasks.take(1).forEach { task ->
                                TaskRow(
                                    task = task,
                                    strings = strings,
                                    modifier = GlanceModifier.padding(bottom = 5.dp)
                                )
                            }
                            val shownOverdue = snapshot.overdueTasks.take(1)
                            snapshot.nextTasks.filter { task -> shownOverdue.none { it.taskId == task.taskId } }
                                .take(2).forEach { task ->
                                TaskRow(
                                    task = task,
                                    strings = strings,
                                    modifier = GlanceModifier.padding(bottom = 5.dp)
                                )
                            }
                        }
                        // With nothing overdue, the first three next tasks are shown as they are.
                        snapshot.nextTasks.isNotEmpty() ->
                            snapshot.nextTasks.take(3).forEach { task ->
                                TaskRow(
                                    task = task,
                                    strings = strings,
                                    modifier = GlanceModifier.padding(bottom = 5.dp)
                                )
                            }
                        else -> EmptyCopy(strings.text(R.string.widget_no_tasks))
                    }
                }
            }
        }
    }

    // ── Large layout: event and task sections ────────────────────────────────

    @Composable
    private fun TodayLargeContent(snapshot: WidgetSnapshot, strings: WidgetStrings) {
        // Same structure as the medium layout, but with room for four events and five tasks.
        Column(modifier = GlanceModifier.fillMaxSize()) {
            Header(snapshot = snapshot, compact = false, strings = strings)
            Spacer(GlanceModifier.height(8.dp))
            Column(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                SectionCard {
                    SectionHeader(title = strings.text(R.string.widget_section_events), color = 0xFF4686B4.toInt())
                    Spacer(GlanceModifier.height(5.dp))
                    when {
                        snapshot.todayEvents.isEmpty() ->
                            EmptyCopy(strings.text(R.string.widget_no_events_today))
                        else -> snapshot.todayEvents.take(4).forEach { event ->
                            EventRow(
                                event = event,
                                date = snapshot.dateKey,
                                strings = strings,
                                modifier = GlanceModifier.padding(bottom = 5.dp)
                            )
                        }
                    }
                }

                Spacer(GlanceModifier.height(8.dp))

                SectionCard {
                    SectionHeader(title = strings.text(R.string.widget_section_tasks), color = 0xFF7A6D8A.toInt())
                    Spacer(GlanceModifier.height(5.dp))
                    // Every overdue task comes first, then next tasks whose taskId is not among
                    // them. For example, overdue [A, B] and next [B, C, D, E, F] give A, B, C, D,
                    // E, so unlike the medium layout, several overdue tasks can be listed.
                    val tasks = snapshot.overdueTasks + snapshot.nextTasks.filter { task ->
                        snapshot.overdueTasks.none { it.taskId == task.taskId }
                    }
                    when {
                        tasks.isEmpty() -> EmptyCopy(strings.text(R.string.widget_no_tasks))
                        else -> tasks.take(5).forEach { task ->
                            TaskRow(
                                task = task,
                                strings = strings,
                                modifier = GlanceModifier.padding(bottom = 5.dp)
                            )
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun FocusedTasksContent(
        snapshot: WidgetSnapshot,
        size: DpSize,
        strings: WidgetStrings
    ) {
        // The next tasks are filtered by their isOverdue flag, not by taskId, so an overdue task
        // appears here only through overdueTasks.
        val tasks = snapshot.overdueTasks + snapshot.nextTasks.filter { !it.isOverdue }
        // With the largest budget, the column holds the header, the spacer and eight rows, which
        // is ten children.
        val rowBudget = focusedRowBudget(size)
        val visibleTasks = tasks.take(rowBudget)
        Column(modifier = GlanceModifier.fillMaxSize()) {
            FocusedHeader(
                title = strings.text(R.string.widget_tasks_title),
                subtitle = if (snapshot.overdueCount > 0) {
                    strings.text(
                        R.string.widget_overdue_open_count,
                        snapshot.overdueCount,
                        snapshot.todayOpenCount
                    )
                } else {
                    strings.text(
                        R.string.widget_done_count,
                        snapshot.todayDoneCount,
                        snapshot.todayTotalCount
                    )
                },
                link = "planner/task/new",
                accent = 0xFF7C5CFA.toInt()
            )
            Spacer(GlanceModifier.height(8.dp))
            when {
                // The order matters: a missing payload is checked before staleness, and an empty
                // list shows the all-done state only when the data is present and current.
                !snapshot.hasPayload -> FocusedState(GlanceModifier.defaultWeight()) {
                    FocusedTasksNoData(this@BaseBridaRexWidget, strings).invoke()
                }
                isSnapshotStale(snapshot) -> FocusedState(GlanceModifier.defaultWeight()) {
                    FocusedTasksStale(this@BaseBridaRexWidget, strings).invoke()
                }
                visibleTasks.isEmpty() -> FocusedState(GlanceModifier.defaultWeight()) {
                    FocusedTasksAllDone(this@BaseBridaRexWidget, strings).invoke()
                }
                // Glance keeps at most 10 children in a container, so the gap between rows is padding,
                // not a Spacer of its own.
                else -> visibleTasks.forEachIndexed { index, task ->
                    TaskRow(
                        task = task,
                        strings = strings,
                        interactive = false,
                        modifier = (if (size.height >= NARROW_LARGE.height - 1.dp) {
                            GlanceModifier.defaultWeight()
                        } else {
                            GlanceModifier
                        }).padding(top = if (index > 0) 6.dp else 0.dp)
                    )
                }
            }
        }
    }

    @Composable
    private fun FocusedCalendarContent(
        snapshot: WidgetSnapshot,
        size: DpSize,
        strings: WidgetStrings
    ) {
        // Height alone sets both limits: 320dp allows 10 rows over 5 days, 260dp allows 8 rows
        // over 3 days, and anything shorter allows 2 rows for 1 day.
        val rowBudget = focusedAgendaRowBudget(size)
        val dayLimit = focusedAgendaDayLimit(size)
        val days = visibleAgendaDays(
            snapshot = snapshot,
            rowBudget = rowBudget,
            dayLimit = dayLimit,
            strings = strings
        )

        Column(modifier = GlanceModifier.fillMaxSize()) {
            FocusedHeader(
                title = strings.text(R.string.widget_calendar_title),
                subtitle = if (snapshot.todayEvents.isEmpty()) {
                    strings.text(R.string.widget_no_events_today)
                } else {
                    strings.quantity(
                        R.plurals.widget_events_today,
                        snapshot.todayEvents.size,
                        snapshot.todayEvents.size
                    )
                },
                link = "planner/event/new",
                accent = 0xFF2F6F6D.toInt()
            )
            Spacer(GlanceModifier.height(8.dp))

            when {
                !snapshot.hasPayload -> FocusedState(GlanceModifier.defaultWeight()) {
                    FocusedCalendarNoData(this@BaseBridaRexWidget, strings).invoke()
                }
                isSnapshotStale(snapshot) -> FocusedState(GlanceModifier.defaultWeight()) {
                    FocusedCalendarStale(this@BaseBridaRexWidget, strings).invoke()
                }
                // days is empty only when no agenda day and no event today has any events, or when
                // the budgets leave room for nothing.
                days.isEmpty() -> FocusedState(GlanceModifier.defaultWeight()) {
                    FocusedCalendarEmpty(this@BaseBridaRexWidget, strings).invoke()
                }
                // Glance keeps at most 10 children in a container: one column a day, the gaps above
                // events as padding.
                else -> days.forEachIndexed { dayIndex, day ->
                    Column(modifier = GlanceModifier.fillMaxWidth()) {
                        // The gap sits inside the day's column, so the outer column gains no extra
                        // child.
                        if (dayIndex > 0) Spacer(GlanceModifier.height(8.dp))
                        AgendaDayHeader(day = day, strings = strings)
                        // Each event opens with the day's own key as its date, so an event on a
                        // later day opens at that day.
                        day.events.forEach { event ->
                            EventRow(event = event, date = day.dateKey, strings = strings, modifier = GlanceModifier.padding(top = 5.dp))
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun FocusedShoppingContent(
        snapshot: WidgetSnapshot,
        bucket: WidgetSizeBucket,
        strings: WidgetStrings
    ) {
        // The bucket budgets are 3, 4 and 6, so at most six row columns sit under the header and
        // spacer.
        val items = snapshot.shoppingItems.take(focusedRowBudget(bucket))
        Column(modifier = GlanceModifier.fillMaxSize()) {
            FocusedHeader(
                title = strings.text(R.string.widget_shopping_title),
                subtitle = strings.quantity(
                    R.plurals.widget_open_items,
                    snapshot.shoppingOpenCount,
                    snapshot.shoppingOpenCount
                ),
                link = snapshot.shoppingBoardId?.takeIf { it.isNotBlank() }?.let { "shopping/$it/new" },
                accent = 0xFF2F6F6D.toInt()
            )
            Spacer(GlanceModifier.height(8.dp))
            when {
                // Shopping and habits show the generic no-data and stale blocks, not the centred
                // FocusedState box.
                !snapshot.hasPayload -> NoData(strings)
                isSnapshotStale(snapshot) -> Stale(strings)
                items.isEmpty() -> EmptyCopy(strings.text(R.string.widget_no_open_items))
                // Glance keeps at most 10 children in a container: one column a row with its gap.
                else -> items.forEachIndexed { index, item ->
                    Column(modifier = GlanceModifier.fillMaxWidth()) {
                        if (index > 0) Spacer(GlanceModifier.height(6.dp))
                        ShoppingRow(item = item, strings = strings)
                    }
                }
            }
        }
    }

    @Composable
    private fun FocusedHabitsContent(
        snapshot: WidgetSnapshot,
        bucket: WidgetSizeBucket,
        strings: WidgetStrings
    ) {
        // The grid is 3x1 when small, 5x2 when medium and 5x4 when large, so 3, 10 or 20 habits
        // are shown. chunked leaves a shorter last row: 7 habits in medium give rows of 5 and 2.
        val columns = when (bucket) {
            WidgetSizeBucket.SMALL -> 3
            WidgetSizeBucket.MEDIUM -> 5
            WidgetSizeBucket.LARGE -> 5
        }
        val maxRows = when (bucket) {
            WidgetSizeBucket.SMALL -> 1
            WidgetSizeBucket.MEDIUM -> 2
            WidgetSizeBucket.LARGE -> 4
        }
        val habits = snapshot.habits.take(columns * maxRows)
        val rows = habits.chunked(columns)
        Column(modifier = GlanceModifier.fillMaxSize()) {
            FocusedHeader(
                title = strings.text(R.string.widget_habits_title),
                subtitle = when {
                    // The subtitle counts all habits, not only the ones shown. For example, 12
                    // habits with 4 done in medium show 10 cells, and the subtitle is built from 4
                    // and 12.
                    snapshot.habits.isEmpty() -> strings.text(R.string.widget_habits_none_today)
                    snapshot.habits.count { !it.done } == 0 -> strings.text(R.string.widget_habits_all_done)
                    else -> strings.text(
                        R.string.widget_done_count,
                        snapshot.habits.size - snapshot.habits.count { !it.done },
                        snapshot.habits.size
                    )
                },
                link = "habits/new",
                accent = 0xFF2F6F6D.toInt()
            )
            Spacer(GlanceModifier.height(8.dp))
            when {
                !snapshot.hasPayload -> NoData(strings)
                isSnapshotStale(snapshot) -> Stale(strings)
                rows.isEmpty() -> EmptyCopy(strings.text(R.string.widget_habits_none_today))
                else -> rows.forEachIndexed { rowIndex, rowHabits ->
                    if (rowIndex > 0) Spacer(GlanceModifier.height(6.dp))
                    Row(modifier = GlanceModifier.fillMaxWidth()) {
                        rowHabits.forEachIndexed { habitIndex, habit ->
                            if (habitIndex > 0) Spacer(GlanceModifier.width(8.dp))
                            HabitRingCell(
                                habit = habit,
                                userId = snapshot.userId,
                                familyId = snapshot.familyId
                            )
                        }
                    }
                }
            }
        }
    }

    // ── Sub-components ────────────────────────────────────────────────────────

    @Composable
    private fun FocusedHeader(
        title: String,
        subtitle: String,
        link: String?,
        accent: Int
    ) {
        // The weighted text column takes whatever width the 34dp plus button leaves. With maxLines
        // = 1, long titles and subtitles are cut off instead of pushing the button out.
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = GlanceModifier.defaultWeight()) {
                Text(
                    text = title,
                    style = TextStyle(
                        color = ColorProvider(Color(0xFF1F2435)),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 1
                )
                Text(
                    text = subtitle,
                    style = labelStyle(),
                    maxLines = 1
                )
            }
            if (link != null) PlusButton(link, accent)
        }
    }

    /**
     * Centres a state message across the full width. Callers pass defaultWeight so the box also
     * fills the height left below the header.
     */
    @Composable
    private fun FocusedState(
        modifier: GlanceModifier,
        content: @Composable () -> Unit
    ) {
        Box(
            modifier = modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) { content() }
    }

    @Composable
    internal fun Header(snapshot: WidgetSnapshot, compact: Boolean, strings: WidgetStrings) {
        Column {
            HeaderColumnContent(strings, snapshot, this@BaseBridaRexWidget, compact)
        }
    }

    @Composable
    internal fun PlusButton(link: String, accent: Int) {
        val context = LocalContext.current
        Box(
            modifier = GlanceModifier
                .size(34.dp)
                .background(ColorProvider(Color(accent)))
                .cornerRadius(17.dp)
                .clickable(actionStartActivity(openAppIntent(context, link))),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "+",
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }

    @Composable
    internal fun EmptyCopy(text: String) {
        // The text is limited to three lines so a long message cannot crowd out the rest of the
        // card.
        Text(
            text = text,
            style = TextStyle(color = ColorProvider(Color(0xFF5B6570)), fontWeight = FontWeight.Medium),
            maxLines = 3
        )
    }

    @Composable
    private fun SmallHighlight(label: String, value: String, color: Int) {
        Column {
            SmallHighlightColumnContent(label, color, value)
        }
    }

    @Composable
    internal fun Stale(strings: WidgetStrings) {
        Column {
            StaleColumnContent(strings, this@BaseBridaRexWidget)
        }
    }

    @Composable
    internal fun NoData(strings: WidgetStrings) {
        Column {
            NoDataColumnContent(strings, this@BaseBridaRexWidget)
        }
    }

    @Composable
    internal fun AllDone(strings: WidgetStrings) {
        Column {
            AllDoneColumn(strings, this@BaseBridaRexWidget).invoke(this)
        }
    }

    @Composable
    internal fun EventRow(
        event: WidgetEvent,
        date: String,
        strings: WidgetStrings,
        modifier: GlanceModifier = GlanceModifier
    ) {
        val context = LocalContext.current
        Row(
            modifier = modifier
                .fillMaxWidth()
                .clickable(
                    actionStartActivity(
                        openAppIntent(
                            context,
                            "planner/event/${event.id}",
                            mapOf("date" to date)
                        )
                    )
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            EventRowContent(event, strings).invoke(this)
        }
    }

    @Composable
    internal fun TaskRow(
        task: WidgetTask,
        strings: WidgetStrings,
        interactive: Boolean = true,
        modifier: GlanceModifier = GlanceModifier
    ) {
        val context = LocalContext.current
        Row(
            modifier = modifier
                .fillMaxWidth()
                .clickable(
                    actionStartActivity(
                        openAppIntent(
                            context,
                            "planner/task/${task.taskId}",
                            mapOf("date" to task.dateKey)
                        )
                    )
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TaskRowContent(interactive, task, strings)
        }
    }

    @Composable
    internal fun HabitRingCell(
        habit: WidgetHabit,
        userId: String,
        familyId: String
    ) {
        val context = LocalContext.current
        // A habit without its own colour falls back to the shared accent colour.
        val color = habit.color ?: 0xFF2F6F6D.toInt()
        // Only toggle and increment habits are completed in place by the callback without opening
        // the app. Any other interaction value, null included, opens the habit's page.
        val canDirectComplete = habit.interaction == "toggle" || habit.interaction == "increment"
        val action = if (canDirectComplete) {
            actionRunCallback<CompleteHabitAction>(
                CompleteHabitAction.params(habit, userId, familyId)
            )
        } else {
            actionStartActivity(openAppIntent(context, "habits/${habit.habitId}"))
        }

        Column(
            modifier = GlanceModifier.clickable(action),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 40 is passed to HabitRingCellColumn together with the habit and its resolved colour.
            HabitRingCellColumn(40, habit, color).invoke(this)
        }
    }

    @Composable
    private fun ShoppingRow(item: WidgetShoppingItem, strings: WidgetStrings) {
        val context = LocalContext.current
        // Null parts are dropped and the rest joined with a middle dot. If both parts are null,
        // the join gives an empty string, which becomes a null subtitle.
        val subtitle = listOfNotNull(item.detail, item.sourceLabel)
            .joinToString(" \u00b7 ")
            .takeIf { it.isNotBlank() }
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .clickable(
                    actionStartActivity(openAppIntent(context, "shopping/${item.boardId}"))
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ShoppingRowContent(item, subtitle, this@BaseBridaRexWidget, strings)
        }
    }

    @Composable
    private fun AgendaDayHeader(day: WidgetAgendaDay, strings: WidgetStrings) {
        // The week label is worked out from the day's date key by WidgetStrings.
        val weekLabel = strings.agendaWeekLabel(day.dateKey)
        Row(
            modifier = GlanceModifier.fillMaxWidth().padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AgendaDayHeaderRow(strings, day, weekLabel, this@BaseBridaRexWidget).invoke(this)
        }
    }

    @Composable
    internal fun SectionCard(content: @Composable () -> Unit) {
        // Shared light card behind the today sections; content is drawn inside 10dp of padding.
        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .background(ColorProvider(Color(0xFFF7F6F3)))
                .cornerRadius(14.dp)
                .padding(10.dp)
        ) {
            content()
        }
    }

    @Composable
    internal fun SectionHeader(title: String, color: Int) {
        // Two children are added to the calling column, the row and a 6dp spacer. With the 5dp
        // spacer callers add after it, there is an 11dp gap before the first row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionHeaderRowContent(color, title)
        }
        Spacer(GlanceModifier.height(6.dp))
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    internal fun isSnapshotStale(snapshot: WidgetSnapshot): Boolean =
        snapshot.hasPayload && snapshot.dateKey != localDateKey()

    /**
     * Muted text style shared by subtitles and secondary text.
     */
    internal fun labelStyle() = TextStyle(
        color = ColorProvider(Color(0xFF5B6570))
    )

    /**
     * Height is checked before width: 320dp gives 8 rows and 260dp gives 6, at any width. Below
     * that, a width of 249dp or more gives 4 rows and anything narrower gives 3. For example,
     * 250x120 gives 4 and 140x120 gives 3.
     */
    private fun focusedRowBudget(size: DpSize): Int = when {
        size.height >= EXTRA_LARGE.height - 1.dp -> 8
        size.height >= LARGE.height - 1.dp -> 6
        size.width >= MEDIUM.width - 1.dp -> 4
        else -> 3
    }

    /**
     * Bucket version used by shopping: 3, 4 or 6 rows.
     */
    private fun focusedRowBudget(bucket: WidgetSizeBucket): Int = when (bucket) {
        WidgetSizeBucket.SMALL -> 3
        WidgetSizeBucket.MEDIUM -> 4
        WidgetSizeBucket.LARGE -> 6
    }

    /**
     * Rows shared between day headers and events. Both tall heights leave room for several days,
     * while the short height fits one day header and one event.
     */
    private fun focusedAgendaRowBudget(size: DpSize): Int = when {
        size.height >= EXTRA_LARGE.height - 1.dp -> 10
        size.height >= LARGE.height - 1.dp -> 8
        else -> 2
    }

    /**
     * Upper bound on how many days are shown, applied before the row budget.
     */
    private fun focusedAgendaDayLimit(size: DpSize): Int = when {
        size.height >= EXTRA_LARGE.height - 1.dp -> 5
        size.height >= LARGE.height - 1.dp -> 3
        else -> 1
    }

    /**
     * Merges the agenda and today's events into day entries, lays out a 14-day window starting at
     * the snapshot date, orders the days by relevance and then trims them to fit the day and row
     * limits.
     */
    private fun visibleAgendaDays(
        snapshot: WidgetSnapshot,
        rowBudget: Int,
        dayLimit: Int,
        strings: WidgetStrings
    ): List<WidgetAgendaDay> {
        // A linked map keeps the first position of each date key while a later duplicate replaces
        // its value. Days with blank keys are dropped.
        val daysByKey = linkedMapOf<String, WidgetAgendaDay>()
        snapshot.agenda.filter { it.dateKey.isNotBlank() }.forEach { day ->
            daysByKey[day.dateKey] = day
        }
        // When today's events exist but the agenda has no entry for today, a today entry is built
        // from them. An existing agenda entry for today is kept as it is, even if its events
        // differ from todayEvents.
        if (snapshot.todayEvents.isNotEmpty() && !daysByKey.containsKey(snapshot.dateKey)) {
            daysByKey[snapshot.dateKey] = WidgetAgendaDay(
                snapshot.dateKey,
                "",
                "",
                true,
                snapshot.todayEvents
            )
        }
        val allDays = daysByKey.values
        // Returning empty here makes the caller show the empty state, not a run of blank days.
        if (allDays.isEmpty()) return emptyList()
        val hasAnyEvents = allDays.any { it.events.isNotEmpty() }
        if (!hasAnyEvents) return emptyList()

        // Builds the window from offset 0 to 13 using shiftedDateKey; an offset for which it
        // returns null is skipped. Missing days become empty placeholders, and isToday is set only
        // for offset 0, overriding whatever flag the agenda day carried. Agenda days outside the
        // window are dropped.
        val currentWeek = (0 until AGENDA_WINDOW_DAYS).mapNotNull { offset ->
            val key = strings.shiftedDateKey(snapshot.dateKey, offset) ?: return@mapNotNull null
            val existing = daysByKey[key]
            if (existing == null) {
                WidgetAgendaDay(
                    key,
                    "",
                    "",
                    offset == 0,
                    emptyList()
                )
            } else {
                existing.copy(isToday = offset == 0)
            }
        }
        // The first three days of the window are kept even when empty. Past them, only days with
        // events are kept, followed by the empty days after the last of those.
        val currentWeekLimit = minOf(3, currentWeek.size)
        val currentWeekPrefix = currentWeek.take(currentWeekLimit)
        val populatedTail = currentWeek
            .drop(currentWeekLimit)
            .filter { it.events.isNotEmpty() }
        val lastPopulatedTail = populatedTail.lastOrNull()
        // tailStart is the index after the last later day that has events, or 3 if there is none.
        // Example: events on days 1, 5 and 9 give the prefix 0, 1, 2, the populated tail 5, 9,
        // tailStart 10 and the empty tail 10 to 13. Empty days 3, 4, 6, 7 and 8 never appear.
        val tailStart = lastPopulatedTail?.let { tail ->
            currentWeek.indexOfFirst { it.dateKey == tail.dateKey }.takeIf { it >= 0 }?.plus(1)
        } ?: currentWeekLimit
        val emptyCurrentWeekTail = currentWeek
            .drop(tailStart)
            .filter { it.events.isEmpty() }
        // Leading days first, then later days with events, then the empty days after the last of them.
        val orderedDays = (currentWeekPrefix + populatedTail) +
            emptyCurrentWeekTail

        val visible = mutableListOf<WidgetAgendaDay>()
        var remainingRows = rowBudget
        // Example with a budget of 8 and a limit of 3: day 0 with 2 events uses 3 rows, leaving 5;
        // empty day 1 uses 1, leaving 4; day 2 with 9 events is cut to 3 events and leaves 0.
        for (day in orderedDays.take(dayLimit)) {
            if (remainingRows < 1) break
            // An empty day costs one row for its header alone.
            if (day.events.isEmpty()) {
                visible += day
                remainingRows -= 1
            } else {
                // A day with events needs one row for its header and at least one for an event.
                if (remainingRows < 2) break
                // Here remainingRows is at least 2 and the day has events, so the minimum is
                // always at least 1 and the fallback break is not reached.
                val eventRows = minOf(day.events.size, remainingRows - 1).takeIf { it >= 1 } ?: break
                visible += day.copy(events = day.events.take(eventRows))
                // One row for the header plus one for each event kept.
                remainingRows -= eventRows + 1
            }
        }
        return visible
    }
}
