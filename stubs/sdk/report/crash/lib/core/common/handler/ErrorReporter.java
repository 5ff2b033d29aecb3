/* Replacement for the crash SDK's ErrorReporter (outside code that cannot be had here): logs. */
package sdk.report.crash.lib.core.common.handler;

import android.util.Log;

public final class ErrorReporter {

    private ErrorReporter() {}

    public static void report(Throwable error) {
        Log.e("ErrorReporter", "reported", error);
    }
}
