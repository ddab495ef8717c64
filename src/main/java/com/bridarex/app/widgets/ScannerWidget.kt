/*
 * Renders a Glance home-screen widget that works as a shortcut to document scanning: an icon glyph
 * above a title and a subtitle, with the whole surface opening the "documents/scan" route when
 * tapped. The snapshot is read only to choose the locale for the labels.
 */
package com.bridarex.app.widgets

import android.content.Context
import androidx.compose.runtime.remember
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.currentState
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.text.Text
import com.bridarex.app.R

class ScannerWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // The read is cached per SNAPSHOT_VERSION value, so the labels follow the locale of
            // the latest snapshot once an update changes the version.
            val snapshot = remember(currentState(TodayWidgetUpdater.SNAPSHOT_VERSION)) { WidgetSnapshotStore.readSnapshot(context) }
            val strings = WidgetStrings(context, snapshot.locale)
            Box(
                surfaceModifier().clickable(
                    actionStartActivity(BaseBridaRexWidget.openAppIntent(LocalContext.current, "documents/scan"))
                )
            ) {
                Column(GlanceModifier.fillMaxSize()) {
                    Text("▣", style = textStyle(0xFF2F6F6D.toInt(), true, 34))
                    // The weighted spacer fills the remaining height, keeping the glyph at the top
                    // and the text at the bottom.
                    Spacer(GlanceModifier.defaultWeight())
                    Text(strings.text(R.string.widget_scanner_title), style = textStyle(0xFF1F2933.toInt(), true, 17))
                    Text(
                        strings.text(R.string.widget_scanner_subtitle),
                        style = textStyle(0xFF5B6570.toInt(), false, 10),
                        maxLines = 2
                    )
                }
            }
        }
    }
}
