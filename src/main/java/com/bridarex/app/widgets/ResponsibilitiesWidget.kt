/*
 * Renders a Glance home-screen widget with a header showing the total responsibility count and up
 * to four tappable responsibility rows from WidgetSnapshotStore. provideGlance reads the snapshot,
 * builds WidgetStrings for its locale, and shows a no-data message, an empty-list message or the
 * rows. Each row is built by ResponsibilityRow, which maps the priority string to a dot color.
 * Tapping the card opens the "responsibilities" route, while each row carries its own route built
 * from the responsibility id.
 */
package com.bridarex.app.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceComposable
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.currentState
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.Text
import com.bridarex.app.R

/**
 * Home-screen widget listing responsibilities from the stored snapshot, which is read again each time
 * TodayWidgetUpdater bumps the widget's state, so a running session shows the latest data.
 */
class ResponsibilitiesWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // The read is keyed on the SNAPSHOT_VERSION state value, so recompositions with an
            // unchanged version reuse the cached snapshot and only a new version calls
            // readSnapshot again.
            val snapshot = remember(currentState(TodayWidgetUpdater.SNAPSHOT_VERSION)) { WidgetSnapshotStore.readSnapshot(context) }
            val strings = WidgetStrings(context, snapshot.locale)
            Column(
                surfaceModifier().clickable(
                    actionStartActivity(BaseBridaRexWidget.openAppIntent(LocalContext.current, "responsibilities"))
                )
            ) {
                Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        strings.text(R.string.widget_responsibilities_title),
                        style = textStyle(0xFF1F2933.toInt(), true, 14),
                        maxLines = 1
                    )
                    // The weighted spacer takes the leftover width, pushing the count to the right
                    // edge of the header row.
                    Spacer(GlanceModifier.defaultWeight())
                    // This is the snapshot's full count, so it can exceed the rows listed below,
                    // e.g. 7 while only four rows are drawn.
                    Text("${snapshot.responsibilityCount}", style = textStyle(0xFF7C5CFA.toInt(), true, 14))
                }
                Spacer(GlanceModifier.height(9.dp))
                // Missing payload is checked first, so the empty-list message appears only when a
                // payload exists but holds no responsibilities.
                if (!snapshot.hasPayload) {
                    Text(strings.text(R.string.widget_no_data), style = textStyle(0xFF5B6570.toInt()))
                } else if (snapshot.responsibilities.isEmpty()) {
                    Text(strings.text(R.string.widget_responsibilities_empty), style = textStyle(0xFF5B6570.toInt()))
                } else {
                    // Only the first four responsibilities fit in the widget
                    snapshot.responsibilities.take(4).forEachIndexed { index, responsibility ->
                        if (index > 0) Spacer(GlanceModifier.height(7.dp))
                        ResponsibilityRow(responsibility)
                    }
                }
            }
        }
    }

    @Composable
    @GlanceComposable
    private fun ResponsibilityRow(responsibility: WidgetResponsibility) {
        // Only the exact strings "act" and "plan" get their own colors, and any other priority
        // value falls through to the else color.
        val priorityColor = when (responsibility.priority) {
            "act" -> 0xFFC7333D.toInt()
            "plan" -> 0xFF7C5CFA.toInt()
            else -> 0xFF2F6F6D.toInt()
        }
        // The row has its own click action with a route built from responsibilityId, separate from
        // the card-level action that opens the list route.
        Row(
            GlanceModifier.fillMaxWidth().clickable(
                actionStartActivity(
                    BaseBridaRexWidget.openAppIntent(
                        LocalContext.current,
                        "responsibility/${responsibility.responsibilityId}"
                    )
                )
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("●", style = textStyle(priorityColor, true, 8))
            Spacer(GlanceModifier.width(7.dp))
            Column {
                Text(responsibility.title, style = textStyle(0xFF1F2933.toInt(), true, 12), maxLines = 1)
                Text(responsibility.category, style = textStyle(0xFF5B6570.toInt(), false, 9), maxLines = 1)
            }
        }
    }
}
