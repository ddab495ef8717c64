/*
 * Passes WidgetFocusMode.HABITS to BaseBridaRexWidget and adds nothing else.
 */
package com.bridarex.app.widgets;

public final class HabitsWidget extends BaseBridaRexWidget {
    public static final int $stable = 0;

    public HabitsWidget() {
        super(WidgetFocusMode.HABITS);
    }
}
