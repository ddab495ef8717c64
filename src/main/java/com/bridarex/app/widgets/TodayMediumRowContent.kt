package com.bridarex.app.widgets

import a6.fg
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.SizeMode
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import f9.f_2
import q8.i
import s.k_2

/**
 * Content of the medium header row: the header slot in a Box, then the plus button after it.
 */
internal class TodayMediumRowContent(
    private val widget: BaseBridaRexWidget,
    private val snapshot: WidgetSnapshot,
    private val strings: WidgetStrings,
) : f_2<RowScope, k_2, Int, i> {
    override fun invoke(
        rowScope: RowScope,
        composer: k_2,
        changed: Int,
    ): i {
        Box(
            GlanceModifier,
            null,
            fg.b(
                composer,
                1177406064,
                TodayMediumHeaderSlot(
                    widget,
                    snapshot,
                    strings,
                ),
            ),
            composer,
            390,
            2,
        )
        // The same -8626950 is passed with the today's-tasks heading, so changing only one of them
        // makes the two differ.
        widget.PlusButton(
            "quick-capture",
            -8626950,
            composer,
            SizeMode.Responsive.`$stable` shl 6 or 0x36,
        )
        return i.a
    }

}
