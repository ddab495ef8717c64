/*
 * Renders a home-screen widget of five tiles, each opening the app at its own route. provideGlance
 * lays out one large tile on the left and a two-by-two grid of smaller tiles on the right. Labels
 * are read through WidgetStrings, which is built from the stored snapshot's locale. The snapshot
 * is re-read whenever the SNAPSHOT_VERSION state value changes. QuickAction draws every tile and
 * attaches its tap action.
 */
package com.bridarex.app.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.currentState
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.unit.ColorProvider
import com.bridarex.app.R

class QuickStartWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Strings are resolved again each time TodayWidgetUpdater bumps the widget's state, using
            // the locale stored in the widget snapshot.
            val snapshot = remember(currentState(TodayWidgetUpdater.SNAPSHOT_VERSION)) { WidgetSnapshotStore.readSnapshot(context) }
            val strings = WidgetStrings(context, snapshot.locale)
            Row(
                modifier = surfaceModifier(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The assistant tile is the only prominent one. It and the right-hand column both
                // use defaultWeight, so after the 9dp spacer they split the row width equally.
                QuickAction(
                    route = "assistant",
                    glyph = "✦",
                    label = strings.text(R.string.widget_quickstart_assistant),
                    tint = 0xFF7C5CFA.toInt(),
                    prominent = true,
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                )
                Spacer(GlanceModifier.width(9.dp))
                // Two rows with defaultWeight share the column height equally, and two tiles in
                // each row share its width. Each small tile therefore gets about a quarter of the
                // right half, less the 6dp gaps.
                Column(
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                ) {
                    Row(
                        modifier = GlanceModifier.defaultWeight().fillMaxWidth(),
                    ) {
                        // Arguments are passed by position in QuickAction's order: route, glyph,
                        // label, tint. Prominent stays false, and small tiles alternate between
                        // the teal and violet tints.
                        QuickAction("documents/scan", "▣", strings.text(R.string.widget_quickstart_scan), 0xFF2F6F6D.toInt(), modifier = GlanceModifier.defaultWeight().fillMaxHeight())
                        Spacer(GlanceModifier.width(6.dp))
                        QuickAction("planner/task/new", "✓", strings.text(R.string.widget_quickstart_task), 0xFF7C5CFA.toInt(), modifier = GlanceModifier.defaultWeight().fillMaxHeight())
                    }
                    Spacer(GlanceModifier.height(6.dp))
                    Row(
                        modifier = GlanceModifier.defaultWeight().fillMaxWidth(),
                    ) {
                        QuickAction("planner/event/new", "+", strings.text(R.string.widget_quickstart_event), 0xFF2F6F6D.toInt(), modifier = GlanceModifier.defaultWeight().fillMaxHeight())
                        Spacer(GlanceModifier.width(6.dp))
                        QuickAction(
                            "shopping/system-shopping-board/new",
                            "🛒",
                            strings.text(R.string.widget_quickstart_shopping),
                            0xFF7C5CFA.toInt(),
                            modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds one tile. Prominent changes the fill, corner radius (16 vs 12dp), padding (12 vs 7dp)
     * and text sizes. Tint is a packed ARGB Int.
     */
    @Composable
    fun QuickAction(
        route: String,
        glyph: String,
        label: String,
        tint: Int,
        prominent: Boolean = false,
        modifier: GlanceModifier = GlanceModifier,
    ) {
        // Prominent tiles are filled with the tint and use white text; others use a faint fixed background.
        val foreground = if (prominent) 0xFFFFFFFF.toInt() else 0xFF1F2933.toInt()
        // The caller's modifier comes first, so the weight and fill sizes set by provideGlance are
        // kept. The tap action launches the intent that BaseBridaRexWidget.openAppIntent builds
        // for this tile's route. The non-prominent fill 0x152F6F6D has alpha 0x15, which is 21 of
        // 255, or about 8% opacity, over the teal RGB.
        Column(
            modifier = modifier
                .background(
                    ColorProvider(
                        Color(if (prominent) tint else 0x152F6F6D),
                    ),
                )
                .cornerRadius(if (prominent) 16.dp else 12.dp)
                .padding(if (prominent) 12.dp else 7.dp)
                .clickable(actionStartActivity(BaseBridaRexWidget.openAppIntent(LocalContext.current, route))),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // On small tiles the glyph is the only element drawn in the tint colour, at 16 against
            // the prominent tile's white 28.
            Text(glyph, style = textStyle(if (prominent) 0xFFFFFFFF.toInt() else tint, bold = true, size = if (prominent) 28 else 16))
            Spacer(GlanceModifier.height(3.dp))
            // maxLines = 1 keeps each label on a single line, whatever its length in the
            // snapshot's locale.
            Text(
                label,
                style = textStyle(foreground, bold = true, size = if (prominent) 12 else 9),
                maxLines = 1,
            )
        }
    }
}
