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
 * Card body for today's open tasks in the large layout. The caller has already filtered out
 * overdue tasks, which get their own card.
 */
internal class TodayLargeTasksSection(
    private val widget: BaseBridaRexWidget,
    private val strings: WidgetStrings,
    private val today: List<WidgetTask>,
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
            strings.text(R.string.widget_tasks_today_heading),
            -8626950,
            composer,
            SizeMode.Responsive.`$stable` shl 6 or 0x30,
        )
        today.forEachIndexed { index, task ->
            val composerImpl = composer as z_2
            composerImpl.P(1519996771)
            // Gaps go between rows only. Four tasks give three 6dp spacers and none after the
            // last.
            if (index > 0) {
                Spacer(GlanceModifier.height(6.dp), composer, 0, 0)
            }
            composerImpl.o(false)
            widget.TaskRow(task, strings, false, null, composer, SizeMode.Responsive.`$stable` shl 12, 12)
        }
        return i.a
    }

}
