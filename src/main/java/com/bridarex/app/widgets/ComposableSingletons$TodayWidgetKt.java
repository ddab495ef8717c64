/*
 * Builds four shared lambdas once, when the class loads. Each is made by fg.c from a fixed numeric
 * key, false, and the matching ComposableSingletons$TodayWidgetKt$N singleton. The getters return
 * whatever the static fields currently hold.
 */
package com.bridarex.app.widgets;

import a6.fg;

public final class ComposableSingletons$TodayWidgetKt {
    public static final ComposableSingletons$TodayWidgetKt INSTANCE = new ComposableSingletons$TodayWidgetKt();
    /**
     * These fields are public and not final, so any code that reassigns one changes what its
     * getter returns from then on.
     */
    public static f9.e_2 lambda_1 = fg.c(-1059502508, false, ComposableSingletons$TodayWidgetKt$1.INSTANCE);
    public static f9.e_2 lambda_2 = fg.c(291721806, false, ComposableSingletons$TodayWidgetKt$2.INSTANCE);
    public static f9.e_2 lambda_3 = fg.c(-1699260679, false, ComposableSingletons$TodayWidgetKt$3.INSTANCE);
    public static f9.e_2 lambda_4 = fg.c(-1190584413, false, ComposableSingletons$TodayWidgetKt$4.INSTANCE);

    public final f9.e_2 getLambda_1$app_prodRelease() {
        return lambda_1;
    }

    public final f9.e_2 getLambda_2$app_prodRelease() {
        return lambda_2;
    }

    public final f9.e_2 getLambda_3$app_prodRelease() {
        return lambda_3;
    }

    public final f9.e_2 getLambda_4$app_prodRelease() {
        return lambda_4;
    }
}
