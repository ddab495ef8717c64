/*
 * Passes WidgetFocusMode.TASKS to BaseBridaRexWidget and adds nothing else.
 */
package com.bridarex.app.widgets;

public final class TasksWidget extends BaseBridaRexWidget {
    public static final int $stable = 0;

    public TasksWidget() {
        super(WidgetFocusMode.TASKS);
    }
}
