/*
 * Passes the SDK's warnings to Android's Log.w under the caller's tag, with or without a
 * throwable.
 */
package au.com.elreza.bugpunch;

import android.util.Log;

/** The SDK's warnings, to the log. */
public final class BugpunchLog {

    private BugpunchLog() {}

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }
}
