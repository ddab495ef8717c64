package com.bridarex.app.widgets

import androidx.glance.appwidget.SizeMode
import f9.e_2
import q8.i
import s.k_2
import s.z_2

/**
 * Top-level content for the widget. It passes the snapshot and strings to WidgetBody and draws
 * nothing else.
 */
internal class ProvideGlanceBody(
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
        widget.WidgetBody(snapshot, strings, composer, SizeMode.Responsive.`$stable` shl 6)
        return i.a
    }

}
