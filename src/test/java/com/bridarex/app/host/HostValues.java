package com.bridarex.app.host;

import java.util.Iterator;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Values a calls file can name: each field of a resolved reply (by path, e.g. "writeId",
 * "documents.0.handle") and each value a host event sets. In a step, a string "$path" stands for
 * the latest value of that path, as the page would pass on what an earlier reply gave it.
 */
final class HostValues {
    private HostValues() {}

    /** Keeps each leaf of a reply's data under its path ("" is the data itself). */
    static void record(Map<String, Object> values, String path, Object value) {
        if (value instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                record(values, path.isEmpty() ? key : path + "." + key, ((JSONObject) value).opt(key));
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                record(values, path.isEmpty() ? String.valueOf(i) : path + "." + i, ((JSONArray) value).opt(i));
            }
        } else if (!path.isEmpty()) {
            values.put(path, value);
            if (value instanceof String && ((String) value).startsWith("{")) {
                try {
                    // a JSON object held in a string field, such as a claimed share's "json"
                    record(values, path, new JSONObject((String) value));
                } catch (org.json.JSONException plainString) {
                    // kept as the string it is
                }
            }
        }
    }

    static Object resolve(Map<String, Object> values, Object value) throws Exception {
        if (value instanceof String && ((String) value).startsWith("$")) {
            String name = ((String) value).substring(1);
            if (!values.containsKey(name)) {
                throw new IllegalArgumentException("no value " + value + " yet");
            }
            return values.get(name);
        }
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, resolve(values, ((JSONObject) value).get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                copy.put(resolve(values, ((JSONArray) value).get(i)));
            }
            return copy;
        }
        return value;
    }
}
