/*
 * Passes WidgetFocusMode.TODAY to BaseBridaRexWidget and adds nothing else.
 */
package com.bridarex.app.widgets;

public final class TodayWidget extends BaseBridaRexWidget {
    public static final int $stable = 0;

    public TodayWidget() {
        super(WidgetFocusMode.TODAY);
    }
}
