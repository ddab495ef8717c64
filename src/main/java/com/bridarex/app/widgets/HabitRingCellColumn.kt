/*
 * Draws one habit cell as a column: a ring image built by HabitRingBitmap from the habit's ratio
 * and tint, then a small caption below it. The caption shows the streak or the title, and switches
 * colour when atRisk is set.
 */
package com.bridarex.app.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class HabitRingCellColumn(
    private val sizePx: Int,
    private val habit: WidgetHabit,
    private val tint: Int,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // The same sizePx number sets both the bitmap size passed to HabitRingBitmap.get and the
        // image's size in dp; the habit title doubles as its content description.
        Image(
            provider = ImageProvider(
                HabitRingBitmap.get(
                    sizePx,
                    habit.ratio,
                    tint,
                    5.0f,
                )
            ),
            contentDescription = habit.title,
            modifier = GlanceModifier.size(sizePx.dp),
        )
        // Shows the streak count when there is one, otherwise the habit title
        val streak = if (habit.streak > 0) habit.streak.toString() else habit.title
        // A streak of 3 gives "3" in medium weight, while 0 or below gives the title in normal
        // weight; colour depends only on atRisk.
        Text(
            text = streak,
            style = TextStyle(
                color = ColorProvider(
                    if (habit.atRisk) Color(0xFFC7333D.toInt())
                    else Color(0xFF5B6570.toInt())
                ),
                fontSize = 10.sp,
                fontWeight = if (habit.streak > 0) FontWeight.Medium else FontWeight.Normal,
            ),
            maxLines = 1,
        )
    }

}
