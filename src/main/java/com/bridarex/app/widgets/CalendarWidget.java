/*
 * Passes WidgetFocusMode.CALENDAR to BaseBridaRexWidget and adds nothing else.
 */
package com.bridarex.app.widgets;

public final class CalendarWidget extends BaseBridaRexWidget {
    public static final int $stable = 0;

    public CalendarWidget() {
        super(WidgetFocusMode.CALENDAR);
    }
}
