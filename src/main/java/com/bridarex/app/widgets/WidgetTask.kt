package com.bridarex.app.widgets

/**
 * A task row shown in a home-screen widget.
 *
 * @param instanceId id of this task instance.
 * @param ownerInitials initials of the task's owner, or null.
 * @param ownerColor color of the task's owner, or null.
 * @param isOverdue whether the task is overdue.
 */
data class WidgetTask(
    val instanceId: String,
    val taskId: String,
    val dateKey: String,
    val title: String,
    val time: String?,
    val ownerInitials: String?,
    val ownerColor: Int?,
    val isOverdue: Boolean
)
