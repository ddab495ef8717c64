/*
 * Holds one habit's widget data for a date key; color and entryRevision are the only nullable
 * fields.
 */
package com.bridarex.app.widgets

data class WidgetHabit(
    val habitId: String,
    val dateKey: String,
    val title: String,
    val ratio: Float,
    val streak: Int,
    val streakUnit: String,
    val icon: String,
    val color: Int?,
    val done: Boolean,
    val atRisk: Boolean,
    val interaction: String,
    val progress: Double,
    val target: Double,
    val step: Double,
    val entryRevision: String?,
)
