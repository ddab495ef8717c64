/*
 * Shared Glance styling: one helper builds a full-size white card with rounded corners and
 * padding, the other builds a text style from an ARGB int.
 */
package com.bridarex.app.widgets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal fun surfaceModifier() = GlanceModifier.fillMaxSize()
    .background(ColorProvider(Color(0xFFFFFFFF.toInt())))
    .cornerRadius(20.dp)
    .padding(14.dp)

/**
 * Text that is not bold uses Medium weight rather than Normal, and the defaults give 12 sp.
 */
internal fun textStyle(colorArgb: Int, bold: Boolean = false, size: Int = 12) = TextStyle(
    color = ColorProvider(Color(colorArgb)),
    fontSize = size.sp,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
)
