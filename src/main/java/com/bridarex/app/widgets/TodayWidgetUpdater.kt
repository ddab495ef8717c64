/*
 * Pushes fresh data to the app's eight Glance widget types. requestUpdate works on a background
 * coroutine: for each type it bumps the snapshot version of every placed instance, then calls
 * updateAll, so running sessions see changed state and recompose. hasPlacedWidgets lets callers
 * check first whether any widget is on screen.
 */
package com.bridarex.app.widgets

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TodayWidgetUpdater {
    /** Bumped on each request: a running Glance session keeps its composition, and reads the snapshot again only when this state changes. */
    val SNAPSHOT_VERSION = intPreferencesKey("snapshot_version")

    /**
     * These are factories rather than instances: each request creates a new widget object, which
     * supplies the class used for the id lookup and is the target of updateAll.
     */
    private val widgetFactories = listOf(
        { TodayWidget() as GlanceAppWidget },
        { TasksWidget() },
        { CalendarWidget() },
        { ShoppingWidget() },
        { HabitsWidget() },
        { ScannerWidget() },
        { ResponsibilitiesWidget() },
        { QuickStartWidget() },
    )

    // True as soon as any widget type has at least one instance on the home screen.
    suspend fun hasPlacedWidgets(context: Context): Boolean = try {
        val manager = GlanceAppWidgetManager(context)
        val types = listOf(
            TodayWidget::class.java,
            TasksWidget::class.java,
            CalendarWidget::class.java,
            ShoppingWidget::class.java,
            HabitsWidget::class.java,
            ScannerWidget::class.java,
            ResponsibilitiesWidget::class.java,
            QuickStartWidget::class.java,
        )
        // Any exception during the lookup falls to the catch, so errors read as no widgets placed.
        types.any { manager.getGlanceIds(it).isNotEmpty() }
    } catch (e: Exception) { false }

    fun requestUpdate(context: Context) {
        val appContext = context.applicationContext
        // The scope is not kept anywhere, so the call returns at once and callers can neither
        // await nor cancel the work.
        CoroutineScope(Dispatchers.Default).launch {
            // Each type has its own try, so a failure for one type is dropped and the rest still
            // update.
            widgetFactories.forEach { createWidget ->
                try {
                    val widget = createWidget()
                    // A missing version counts as 0, so the first request stores 1 and the next
                    // stores 2.
                    GlanceAppWidgetManager(appContext).getGlanceIds(widget.javaClass).forEach { id ->
                        updateAppWidgetState(appContext, id) { it[SNAPSHOT_VERSION] = (it[SNAPSHOT_VERSION] ?: 0) + 1 }
                    }
                    // This runs after the version bump, so the new composition reads the changed
                    // state.
                    widget.updateAll(appContext)
                } catch (e: Exception) { }
            }
        }
    }
}
