/*
 * Gathers shared widget constants: integer colors, a deep-link scheme, a preferences file name,
 * and its keys for the snapshot JSON, pending offline changes, locales and refresh credentials. It
 * also holds a schema version and a work name. The private constructor and INSTANCE make the class
 * a constant holder only.
 */
package com.bridarex.app.widgets;

public final class WidgetContract {
    public static final int $stable = 0;
    public static final int COLOR_BACKGROUND = -526605;
    public static final int COLOR_DANGER = -3722435;
    public static final int COLOR_PETROL = -13668499;
    public static final int COLOR_SURFACE = -1;
    public static final int COLOR_TEXT_PRIMARY = -14735053;
    public static final int COLOR_TEXT_SECONDARY = -10787472;
    public static final int COLOR_VIOLET = -8626950;
    public static final String DEEP_LINK_SCHEME = "bridarex";
    public static final String KEY_PENDING_COMPLETIONS = "pending_completions";
    public static final String KEY_PENDING_HABIT_MUTATIONS = "pending_habit_mutations";
    public static final String KEY_PENDING_SHOPPING_TOGGLES = "pending_shopping_toggles";
    public static final String KEY_PRODUCT_LOCALE = "product_locale";
    /**
     * The values stored under these refresh keys include an API key and a token, so they must not
     * be logged or exported with the other preferences.
     */
    public static final String KEY_REFRESH_API_KEY = "refresh_api_key";
    public static final String KEY_REFRESH_BASE_URL = "refresh_base_url";
    public static final String KEY_REFRESH_LOCALE = "refresh_locale";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_REFRESH_USER_ID = "refresh_user_id";
    public static final String KEY_SNAPSHOT_JSON = "snapshot_json";
    public static final String PREFS_NAME = "bridarex_widget_prefs";
    public static final int SCHEMA_VERSION = 3;
    public static final String WORK_REFRESH_NAME = "bridarex_widget_refresh";
    public static final WidgetContract INSTANCE = new WidgetContract();

    private WidgetContract() {}
}
