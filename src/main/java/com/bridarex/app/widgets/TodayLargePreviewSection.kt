package com.bridarex.app.widgets

import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.SizeMode
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import com.bridarex.app.R
import f9.e_2
import q8.i
import s.k_2
import s.z_2

/**
 * Card body for tomorrow's tasks. The large layout builds it only when rows remain after overdue
 * tasks, events and today's tasks.
 */
internal class TodayLargePreviewSection(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
    private val preview: List<WidgetTask>,
) : e_2<k_2, Int, i> {
    override fun invoke(
        composer: k_2,
        changed: Int,
    ): i {
        // Nothing changed and the composer may skip: reuse the previous group.
        if (changed and 3 == 2) {
            val composerImpl = composer as z_2
            if (composerImpl.v()) {
                composerImpl.K()
                return i.a
            }
        }
        widget.SectionHeader(
            strings.text(R.string.widget_tomorrow_preview_heading),
            -10787472,
            composer,
            SizeMode.Responsive.`$stable` shl 6 or 0x30,
        )
        preview.forEachIndexed { index, task ->
            val composerImpl = composer as z_2
            composerImpl.P(1520014851)
            // Same spacing rule as the other cards: n tasks get n-1 gaps of 6dp, with none at
            // either end.
            if (index > 0) {
                Spacer(GlanceModifier.height(6.dp), composer, 0, 0)
            }
            composerImpl.o(false)
            widget.TaskRow(task, strings, false, null, composer, SizeMode.Responsive.`$stable` shl 12 or 0x180, 8)
        }
        return i.a
    }

}
