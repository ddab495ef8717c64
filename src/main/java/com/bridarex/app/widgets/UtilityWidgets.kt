package com.bridarex.app.widgets

import colors.ColorFactory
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

/**
 * Card surface filling the widget with 20dp rounded corners and 14dp inner padding. The ARGB
 * literal is a Long, and toInt keeps its bits as a signed Int.
 */
private fun surfaceModifier() = GlanceModifier.fillMaxSize()
    .background(ColorProvider(ColorFactory.fromArgb(0xFFFFFFFF.toInt())))
    .cornerRadius(20.dp)
    .padding(14.dp)

/**
 * Text that is not bold uses Medium weight, not Normal. Size is in sp and defaults to 12.
 */
private fun textStyle(colorArgb: Int, bold: Boolean = false, size: Int = 12) = TextStyle(
    color = ColorProvider(ColorFactory.fromArgb(colorArgb)),
    fontSize = size.sp,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
)
