package au.com.elreza.bugpunch;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The config's theme table: colours ("#RRGGBB", "#AARRGGBB" or an ARGB number) and sizes in sp or
 * dp by key. A key the theme does not give, or cannot be read, yields the caller's default.
 */
public final class BugpunchTheme {

    static volatile JSONObject values;

    private BugpunchTheme() {}

    public static int color(String key, int defaultArgb) {
        JSONObject theme = values;
        Object value = theme == null ? null : theme.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Color.parseColor((String) value);
            } catch (IllegalArgumentException e) {
                return defaultArgb;
            }
        }
        return defaultArgb;
    }

    public static int sp(String key, int defaultSp) {
        JSONObject theme = values;
        return theme == null ? defaultSp : theme.optInt(key, defaultSp);
    }

    /** The theme's size in dp, or the default, in pixels for this context. */
    public static int dp(Context context, String key, int defaultDp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sp(key, defaultDp),
                context.getResources().getDisplayMetrics()));
    }

    public static void applyTextSize(TextView view, String key, int defaultSp) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(key, defaultSp));
    }
}
