package com.bridarex.app.widgets;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class WidgetModelsKt {
    // Returns null for a missing, JSON-null or blank value.
    static final String optNullableString(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        // A missing key gives the empty default here, which is then treated as blank.
        String value = json.optString(key, "");
        if (StringsKt.isBlank(value)) {
            return null;
        }
        return value;
    }
}
