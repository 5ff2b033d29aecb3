package au.com.elreza.bugpunch;

import org.json.JSONObject;

/** The config's strings table: the text for a key, or the caller's fallback when it has none. */
public final class BugpunchStrings {

    static volatile JSONObject values;

    private BugpunchStrings() {}

    public static String text(String key, String fallback) {
        JSONObject strings = values;
        String value = strings == null ? null : strings.optString(key, null);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
