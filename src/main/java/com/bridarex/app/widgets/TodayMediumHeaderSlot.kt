package com.bridarex.app.widgets

import androidx.glance.appwidget.SizeMode
import f9.e_2
import q8.i
import s.k_2
import s.z_2

/**
 * Left slot of the medium header row. It is placed in a Box ahead of the quick-capture button.
 */
internal class TodayMediumHeaderSlot(
    private val widget: BaseBridaRexWidget,
    private val snapshot: WidgetSnapshot,
    private val strings: WidgetStrings,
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
        widget.Header(
            snapshot,
            false,
            strings,
            composer,
            SizeMode.Responsive.`$stable` shl 9 or 0x30,
        )
        return i.a
    }

}
