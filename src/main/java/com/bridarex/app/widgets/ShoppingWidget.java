/*
 * Passes WidgetFocusMode.SHOPPING to BaseBridaRexWidget and adds nothing else.
 */
package com.bridarex.app.widgets;

public final class ShoppingWidget extends BaseBridaRexWidget {
    public static final int $stable = 0;

    public ShoppingWidget() {
        super(WidgetFocusMode.SHOPPING);
    }
}
