package com.bridarex.app.host;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * What the page keeps from earlier replies: each field of a resolved call's data (and of a JSON
 * object held in a string field, such as a claimed share's "json") stands for "${name}" in later lines.
 */
final class ReplyValues {
    private static final Pattern NAME = Pattern.compile("\\$\\{(\\w+)\\}");
    private final Map<String, String> values = new HashMap<>();

    void remember(JSONObject data) {
        for (java.util.Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            String value = String.valueOf(data.opt(key));
            values.put(key, value);
            if (value.startsWith("{")) {
                try {
                    remember(new JSONObject(value));
                } catch (org.json.JSONException notAnObject) {
                    // a plain string
                }
            }
        }
    }

    String fill(String line) {
        Matcher matcher = NAME.matcher(line);
        StringBuilder filled = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(filled, Matcher.quoteReplacement(values.getOrDefault(matcher.group(1), matcher.group())));
        }
        return matcher.appendTail(filled).toString();
    }
}
